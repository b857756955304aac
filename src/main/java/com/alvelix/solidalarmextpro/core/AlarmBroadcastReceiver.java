/*
 * Marks the alarm row named by the intent's _id as ringing, starts AlarmControlService under a
 * wake lock, and opens AlarmActivity unless it is already shown. The isringing flag is set before
 * the service starts because the service stops itself when no row is ringing.
 */
package com.alvelix.solidalarmextpro.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.view.alarm.AlarmActivity;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "AlarmBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"Broadcast started");
		// Missing extras fall back to 0 for both the id and the mode.
		long id = intent.getLongExtra("_id", 0);
		int mode = intent.getIntExtra("prefId",0);
		setIsRingingValue(context,id,1);		
		// A wake lock is held until the service has handled this start, so the device stays awake.
		startWakefulService(context, new Intent(context,AlarmControlService.class));
		// Locking on the activity class makes the check and the set of the static active flag one
		// step, so two broadcasts close together open only one activity.
		synchronized(AlarmActivity.class){
			if(!AlarmActivity.active){
				AlarmActivity.active=true;
				Intent act = new Intent(context,AlarmActivity.class);
				act.putExtra("_id", id);
				act.putExtra("prefId", mode);
				act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(act);
			}
		}
	}
	
	/**
	 * Writes isringing for the single row whose _id matches the given id.
	 */
	private void setIsRingingValue(Context context,long id,int value){
		ContentResolver resolver = context.getContentResolver();
		String selection = "_id=?";
		String[] selectionArgs = new String[]{String.valueOf(id)};
		ContentValues values = new ContentValues();
		values.put("isringing",value);
		resolver.update(AlarmContract.Alarms.CONTENT_URI, values, selection, selectionArgs);
	}

}
