/*
 * Wakes the device with a full wake lock, opens NotifyAlarmActivity as a new task, then releases
 * the lock right after the start request.
 */
package com.alvelix.solidalarmextpro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.alvelix.solidalarmextpro.view.notifyalarm.NotifyAlarmActivity;

public class AlarmNotifierBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmNotifierBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, instead of only
		// keeping a screen that is already on from turning off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wl.acquire();
		Log.d(TAG,"Broadcast started");
		Intent act = new Intent(context,NotifyAlarmActivity.class);
		act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(act);
		wl.release();
	}

}
