package com.alvelix.solidalarmextpro.view.notifyalarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.model.CommonAlarmPreferences;

/**
 * Tells that an alarm will ring soon; started by AlarmNotifierBroadcastReceiver. It closes at once
 * when notifications are turned off, and otherwise on its button.
 */
public class NotifyAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!new CommonAlarmPreferences(this).isNotifEnabled()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_notify_alarm);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
