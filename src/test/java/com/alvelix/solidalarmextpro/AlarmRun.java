package com.alvelix.solidalarmextpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alvelix.TestSupport;
import com.alvelix.solidalarmextpro.core.AlarmBroadcastReceiver;
import com.alvelix.solidalarmextpro.core.AlarmControlService;
import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.view.alarm.AlarmActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * An alarm rung as Android rings it: a row in the provider, the broadcast that AlarmManager sends,
 * then the service and the screen that the receiver asks for.
 */
public class AlarmRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<AlarmControlService> service;
    public ActivityController<AlarmActivity> screen;
    private int startId = 0;

    public AlarmRun() {
        TestSupport.setUpDevice();
        AlarmActivity.active = false;
    }

    public void pref(String key, Object value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putInt(key, (Integer) value);
        }
        edit.commit();
    }

    public long insert(int prefId, int turnoffId, String days, int ringing) {
        ContentValues values = new ContentValues();
        values.put("prefId", prefId);
        values.put("turnoffId", turnoffId);
        values.put("dayOfWeek", days);
        values.put("enabled", 1);
        values.put("isringing", ringing);
        values.put("alarmTimeSet", 1000L * (prefId + 1));
        return Long.parseLong(app.getContentResolver().insert(AlarmContract.Alarms.CONTENT_URI, values)
                .getLastPathSegment());
    }

    public int column(long id, String name) {
        try (Cursor cur = app.getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null,
                "_id=?", new String[]{"" + id}, null)) {
            cur.moveToFirst();
            return cur.getInt(cur.getColumnIndex(name));
        }
    }

    /** Changes one column of alarm id through the provider, as other parts of the app would. */
    public void set(long id, String name, int value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        app.getContentResolver().update(AlarmContract.Alarms.CONTENT_URI, values, "_id=?",
                new String[]{"" + id});
    }

    /** Rings alarm id: the broadcast, then the service and the alarm screen that it starts. */
    public AlarmRun ring(long id, int prefId) {
        new AlarmBroadcastReceiver().onReceive(app, new Intent(app, AlarmBroadcastReceiver.class)
                .putExtra("_id", id).putExtra("prefId", prefId));
        service = Robolectric.buildService(AlarmControlService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, ++startId);
        screen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        return this;
    }

    /** Hands the service the intent that the app started it with last, as Android would. */
    public void deliver() {
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void click(int id) {
        TestSupport.click(screen.get(), id);
    }

    /** Message 1, so that no sound thread outlives the test. */
    public void stop() {
        if (service != null) {
            service.get().onStartCommand(new Intent().putExtra("EXTRA_MSG", 1), 0, ++startId);
        }
    }
}
