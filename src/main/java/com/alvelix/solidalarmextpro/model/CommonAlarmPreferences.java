/*
 * Reads the device-wide vibration and notification switches from the app's default shared
 * preferences once, in the constructor, and exposes them as read-only flags that are true when
 * unset. A later change to those preferences is seen only by a newly constructed instance.
 */
package com.alvelix.solidalarmextpro.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CommonAlarmPreferences {

    public static final String PREF_DEV_VIBRO_ENABLED = "pref_dev_vibro_enabled";

    public static final String PREF_DEV_NOTIF_ENABLED = "pref_dev_notif_enabled";

    public static final String PREF_APP_VERSION = "pref_app_ver";

    private boolean vibroEnabled;

    private boolean notifEnabled;

    public CommonAlarmPreferences(final Context context) {
        vibroEnabled = true;
        notifEnabled = true;

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        vibroEnabled = prefs.getBoolean(PREF_DEV_VIBRO_ENABLED, true);
        notifEnabled = prefs.getBoolean(PREF_DEV_NOTIF_ENABLED, true);
    }

    public boolean isVibroEnabled() {
        return vibroEnabled;
    }

    public boolean isNotifEnabled() {
        return notifEnabled;
    }
}
