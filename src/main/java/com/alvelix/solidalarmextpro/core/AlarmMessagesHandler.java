/*
 * Drives alarm sound from message codes for starting, stopping, snoozing and the snoozes-finished
 * sound. Starting reads every row with isringing=1, picks one mode by priority, resets the snooze
 * counter and starts or replaces a single AlarmSoundManagerThread. It then schedules a broadcast
 * to AlarmBroadcastReceiver 30 seconds ahead. That broadcast restarts the service with no message
 * extra, so the start repeats and reschedules every 30 seconds. Stopping cancels each ringing
 * row's pending broadcast, clears its isringing flag and ends the sound thread.
 */
package com.alvelix.solidalarmextpro.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.model.AlarmPreferences;

import java.util.Calendar;

/**
 * This class handles alarm service messages, received by service
 */
public class AlarmMessagesHandler extends Handler {
	
	/**
	 * Static constants that define different message types
	 */
	public static final int	MSG_START_ALARM = 0, MSG_STOP_ALARM = 1, MSG_START_SNOOZE = 2,
			MSG_SNOOZES_FINISHED = 3;
	
	private static final String TAG = "AlarmMessagesHandler";
	
	/**
	 * Null when no sound plays; only one thread is kept, and it is replaced when the chosen mode
	 * changes.
	 */
	private AlarmSoundManagerThread soundManager;
	private ContentResolver resolver;
	private Context context;
	private AlarmManager alarmManager;

	/**
	 * Constructs new alarm messages handler with a given context
	 * @param context
	 */
	public AlarmMessagesHandler(Context context,Looper looper){
		super(looper);
		this.context=context;
		soundManager = null;		
		resolver = context.getContentResolver();
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}	
	
	/**
	 * Handles messages that had been passed to it.
	 * If it starts alarm, it also plans security intent, that will try to start alarm in case of something bad happens 
	 */
	@Override
	public void handleMessage(Message msg) {		
		switch (msg.what) {
			case MSG_START_ALARM:
				startAlarmIfRinging();
				break;
			case MSG_STOP_ALARM:
				stopAlarmIfRinging();
				break;
			case MSG_START_SNOOZE:
				// Without a running sound thread the alarm is started first; if no row rings, no
				// thread is created and the snooze is skipped.
				if(soundManager!=null&&soundManager.isWorking())
					soundManager.startSnoozeSound();
				else{
					startAlarmIfRinging();
					if(soundManager!=null&&soundManager.isWorking()){
						soundManager.startSnoozeSound();
					}
				}
				break;
			case MSG_SNOOZES_FINISHED:
				if(soundManager!=null&&soundManager.isWorking())
					soundManager.startSnoozesFinishedSound();
				else{
					startAlarmIfRinging();
					if(soundManager!=null&&soundManager.isWorking())
						soundManager.startSnoozesFinishedSound();
				}
				break;
			default:
				break;
		}
	
	}
	
	/**
	 * The request code is the alarm id, so this PendingIntent replaces any earlier one for that
	 * alarm and is the one cancelAlarm later matches; extras play no part in that match.
	 */
	private void planifySecurityAlarmIn30Sec(long alarmId,int alarmMode){
		Intent broadcast = new Intent(context,AlarmBroadcastReceiver.class);
		broadcast.putExtra("_id",alarmId);
		broadcast.putExtra("prefId",alarmMode);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int)alarmId, broadcast,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar calNow = Calendar.getInstance();
		alarmManager.cancel(alarmIntent);		
		// Below KITKAT, plain set is exact; KITKAT up to M uses setExact; M and above use
		// setExactAndAllowWhileIdle so the broadcast also fires in Doze.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        alarmManager.setExact(AlarmManager.RTC_WAKEUP,calNow.getTimeInMillis() + 30 * 1000, alarmIntent);
		    } else {
		        alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis() + 30 * 1000, alarmIntent);
		    }
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,calNow.getTimeInMillis() + 30 * 1000, alarmIntent);
		}		
		
	}	
	
	private void startAlarmIfRinging() {
		String selection = "isringing=?";
		String[] selectionArgs = new String[]{"1"};				
		
		Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);
		if(cur.moveToFirst()){
			// -1 matches no priority clause, so the first row's mode always replaces it.
			int mode = -1;
			int curMode;
			int alarmId;
			do{
				curMode = cur.getInt(cur.getColumnIndex("prefId"));
				alarmId = cur.getInt(cur.getColumnIndex("_id"));
				// Example: rows with modes 2, 0, 3 go -1→2→0→0, so mode 0 wins.
				mode = getPriorMode(mode, curMode);				
			}while(cur.moveToNext());
			
			AlarmPreferences.setAlarmMode(mode);
			AlarmPreferences prefs = new AlarmPreferences(context, mode);
			
			SharedPreferences sPrefs = context.getSharedPreferences("SALAlarmFragment", Context.MODE_PRIVATE);
			Editor edit = sPrefs.edit();
			// Resets the remaining snoozes to the mode's limit on every start, including each
			// 30-second repeat.
			edit.putInt("SNOOZES_LEFT", prefs.getSnoozesLimit()).commit();
			
			if(soundManager!=null){
				// The same mode keeps the current thread playing, so a repeated start does not
				// restart the sound.
				if(mode!=soundManager.getAlarmMode()){
					soundManager.stopWorking();
					soundManager = new AlarmSoundManagerThread(context, mode);
					soundManager.start();
				}
			}else{
				soundManager = new AlarmSoundManagerThread(context, mode);
				soundManager.start();
			}
			// Uses the id and mode of the last row read, not the chosen mode.
			planifySecurityAlarmIn30Sec(alarmId,curMode);
			
			
		}
		cur.close();
	}

	/**
	 * Tries to stop alarm if it is ringing
	 */
	private void stopAlarmIfRinging() {
		String selection = "isringing=?";
		String[] selectionArgs = new String[]{"1"};				
		
		Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);
		if(cur.moveToFirst()){
			do{
				int id = cur.getInt(cur.getColumnIndex("_id"));
				cancelAlarm(id);
				// stopSound nulls the thread after the first row, so later rows are only
				// cancelled.
				stopSound();
			}while(cur.moveToNext());
		}
		cur.close();
	}

	
	/**
	 * Stops the sound thread, if there is one: on stop, and when the service goes away.
	 */
	public void stopSound() {
		if(soundManager!=null){
			soundManager.stopWorking();
			soundManager = null;
		}
	}

	/**
	 * Working alarms can have different modes. The mode with the higher priority wins.
	 * Priority of modes, highest first: 1, 0, 3, 2.
	 * @param mode - recent mode
	 * @param curMode - current mode
	 * @return the mode with the higher priority
	 */
	private int getPriorMode(int mode, int curMode) {
		// Each clause lets curMode win only over modes of lower priority.
		if(curMode==1 ||
				(curMode==0&&mode!=1)||
				(curMode==3&&mode!=1&&mode!=0)||
				(curMode==2&&mode!=1&&mode!=0&&mode!=3))
			return curMode;			
		return mode;
	}

	private void cancelAlarm(long alarmId){		
		Intent broadcast = new Intent(context,AlarmBroadcastReceiver.class);
		broadcast.putExtra("_id",alarmId);
		// Same request code and component as planifySecurityAlarmIn30Sec, so this also cancels
		// that pending broadcast.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int)alarmId, broadcast,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		alarmManager.cancel(alarmIntent);		
				
		try{
			String weekly="1111111";//enabled for all days, if the alarm is not found
			String selection = "_id=?";
			String[] selectionArgs = new String[]{String.valueOf(alarmId)};						
			Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);		
			if(cur.moveToFirst()){
				weekly = cur.getString(cur.getColumnIndex("dayOfWeek"));
			}
			cur.close();
			
			int enabled = 1;
			// Seven zeros in dayOfWeek disable the alarm after it rings; any other pattern, or a
			// missing row, keeps it enabled.
			if(weekly.equals("0000000")){
				enabled = 0;
			}
			ContentValues values = new ContentValues();
			values.put("enabled", enabled);
			// Clearing isringing changes data under the alarms URI, and the service's observer
			// re-checks for ringing rows on such changes.
			values.put("isringing",0);
			resolver.update(AlarmContract.Alarms.CONTENT_URI, values, selection, selectionArgs);			
		}catch(Exception e){
			
		}
	}	
	
}
