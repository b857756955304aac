package com.alvelix.solidalarmextpro.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.model.AlarmSqlHelper;

/**
 * Started by {@link BootReceiver}: AlarmManager forgets its alarms on reboot, so every enabled
 * alarm is planned again at its alarmTimeSet, then the service stops itself.
 */
public class BootService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		String selection = AlarmSqlHelper.AL_KEY_ENABLED + "=?";
		String[] selectionArgs = new String[]{"1"};
		Cursor cur = getContentResolver().query(AlarmContract.Alarms.CONTENT_URI, null,
				selection, selectionArgs, null);
		while (cur.moveToNext()) {
			long alarmId = cur.getLong(cur.getColumnIndex(AlarmSqlHelper.AL_KEY_ID));
			long time = cur.getLong(cur.getColumnIndex(AlarmSqlHelper.AL_KEY_ALARMTIMESET));
			// The same broadcast and request code as the security alarm of AlarmMessagesHandler,
			// so that cancelling the alarm there cancels this one too.
			Intent broadcast = new Intent(this, AlarmBroadcastReceiver.class);
			broadcast.putExtra("_id", alarmId);
			broadcast.putExtra("prefId", cur.getInt(cur.getColumnIndex(AlarmSqlHelper.AL_KEY_PREFID)));
			PendingIntent alarmIntent = PendingIntent.getBroadcast(this, (int) alarmId, broadcast,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
			}
		}
		cur.close();
		stopSelf();
		return START_NOT_STICKY;
	}
}
