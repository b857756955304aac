package com.alvelix.solidalarmextpro.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings of one alarm mode, read from the default shared preferences under keys that end with
 * the mode number, for example "pref_snoozes_limit_1" for mode 1. A missing key gives the default
 * stated beside it.
 */
public class AlarmPreferences extends CommonAlarmPreferences {

    public static final String PREF_SNOOZES_LIMIT = "pref_snoozes_limit_";
    public static final int DEFAULT_SNOOZES_LIMIT = 3;

    public static final String PREF_SNOOZE_DELAY = "pref_snooze_delay_";
    /** Milliseconds: five minutes. */
    public static final int DEFAULT_SNOOZE_DELAY = 5 * 60 * 1000;

    public static final String PREF_SNOOZE_SOUND_ENABLED = "pref_snooze_sound_enabled_";

    public static final String PREF_EASY_WAKEUP_ENABLED = "pref_easy_wakeup_enabled_";

    public static final String PREF_HARD_WAKEUP_ENABLED = "pref_hard_wakeup_enabled_";

    public static final String PREF_EASY_WAKEUP_SOUND_LEVEL = "pref_easy_wakeup_sound_level_";
    public static final int DEFAULT_EASY_WAKEUP_SOUND_LEVEL = 7;

    public static final String PREF_EASY_WAKEUP_SOUND_RISING = "pref_easy_wakeup_sound_rising_";

    public static final String PREF_EASY_WAKE_CUSTOM_SOUND_ENABLED = "pref_easy_wake_custom_sound_enabled_";

    /** A sound URI, played instead of the bundled sound when the custom sound is enabled. */
    public static final String PREF_EASY_WAKE_SOUND = "pref_easy_wake_sound_";

    public static final String PREF_WRONG_BOX_ENABLED = "pref_wrong_box_enabled_";

    public static final String PREF_WRONG_BOX_TIME = "pref_wrong_box_time_";
    /** Milliseconds between the wrong-box tone and the easy sound. */
    public static final int DEFAULT_WRONG_BOX_TIME = 5000;

    public static final String PREF_DISABLER_ENABLED = "pref_disabler_enabled_";

    /**
     * The mode of the alarm that rings now, set by the alarm service and read by the alarm screen.
     */
    private static int currentMode = 0;

    private final SharedPreferences prefs;

    private final int mode;

    public AlarmPreferences(final Context context, int mode) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.mode = mode;
    }

    public static void setAlarmMode(int mode) {
        currentMode = mode;
    }

    public static int getAlarmMode() {
        return currentMode;
    }

    private int getInt(String key, int defValue) {
        return prefs.getInt(key + mode, defValue);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key + mode, defValue);
    }

    public int getSnoozesLimit() {
        return getInt(PREF_SNOOZES_LIMIT, DEFAULT_SNOOZES_LIMIT);
    }

    public int getSnoozeDelay() {
        return getInt(PREF_SNOOZE_DELAY, DEFAULT_SNOOZE_DELAY);
    }

    public boolean isSnoozeSoundEnabled() {
        return getBoolean(PREF_SNOOZE_SOUND_ENABLED, true);
    }

    public boolean isEasyWakeUpEnabled() {
        return getBoolean(PREF_EASY_WAKEUP_ENABLED, true);
    }

    public boolean isHardWakeUpEnabled() {
        return getBoolean(PREF_HARD_WAKEUP_ENABLED, true);
    }

    public int getEasyWakeUpSoundLevel() {
        return getInt(PREF_EASY_WAKEUP_SOUND_LEVEL, DEFAULT_EASY_WAKEUP_SOUND_LEVEL);
    }

    public boolean isEasyWakeUpSoundRising() {
        return getBoolean(PREF_EASY_WAKEUP_SOUND_RISING, false);
    }

    public boolean isEasyWakeCustomSoundEnabled() {
        return getBoolean(PREF_EASY_WAKE_CUSTOM_SOUND_ENABLED, false);
    }

    public String getEasyWakeSound() {
        return prefs.getString(PREF_EASY_WAKE_SOUND + mode, "");
    }

    public boolean isWrongBoxEnabled() {
        return getBoolean(PREF_WRONG_BOX_ENABLED, false);
    }

    public int getWrongBoxTime() {
        return getInt(PREF_WRONG_BOX_TIME, DEFAULT_WRONG_BOX_TIME);
    }

    public boolean isDisablerEnabled() {
        return getBoolean(PREF_DISABLER_ENABLED, true);
    }
}
