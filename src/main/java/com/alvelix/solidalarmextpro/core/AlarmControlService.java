/*
 * Keeps a foreground service running while any alarm row is ringing, and passes integer message
 * codes to an AlarmMessagesHandler that owns its own HandlerThread. Each start command and each
 * change under the alarms URI re-checks the table for rows with isringing=1. When none remain, the
 * service leaves the foreground, unregisters its observer, quits the thread, stops the sound and
 * stops itself. onCreate builds the handler and resolver that onStartCommand relies on.
 */
package com.alvelix.solidalarmextpro.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.view.alarm.AlarmActivity;

/**
 * Service class that is used for alarm controlling
 * It receive intent with alarm messages and passes them to the {@link AlarmMessagesHandler} handler
 */
public class AlarmControlService extends Service {
	
	/**
	 * Extra key for the message code; a start without it reads 0, which is MSG_START_ALARM.
	 */
	public static final String EXTRA_MSG = "EXTRA_MSG";
	
	private static final int NOTIFICATION = 9228432;
	
	private ContentObserver observer;
	private ContentResolver resolver;
	
	private AlarmMessagesHandler handler;
	private HandlerThread thread;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Running in the foreground with a notification makes it less likely that the system kills
		// the service while the alarm rings.
		startForeground(NOTIFICATION, getNotification());
		
		thread = new HandlerThread("AlarmMessagesHandlerThread");
		thread.start();
		handler = new AlarmMessagesHandler(this,thread.getLooper());
		
		// The observer is bound to the handler, so its onChange runs on the handler thread.
		observer = new AlarmContentObserver(handler);
		resolver = getContentResolver();
		
		// Passing true also reports changes to URIs below the alarms URI, such as a single row.
		resolver.registerContentObserver(AlarmContract.Alarms.CONTENT_URI, true, observer);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = null;
		// A sticky restart delivers a null intent, so the code falls through to message 0 and
		// restarts the alarm if a row still rings.
		if(intent!=null) 
			extras = intent.getExtras();		
		int msg = 0;
		if(extras!=null)
			msg = extras.getInt(EXTRA_MSG);
		
		Log.i("AlarmControlService","Received message  "+ msg);
		
		cancelServiceIfNotRinging();
		
		// handleMessage is called directly instead of being sent, so it runs on the main thread.
		handler.handleMessage(Message.obtain(handler, msg));		
		// Releases the wake lock of AlarmBroadcastReceiver, if that receiver started this.
		if(intent!=null)
			AlarmBroadcastReceiver.completeWakefulIntent(intent);
		
		return START_STICKY;		
	}
	
	@Override
	public void onDestroy() {
		doDestroyStuff();		
	}
	
	private void doDestroyStuff(){
		stopForeground(true);
		resolver.unregisterContentObserver(observer);
		thread.quit();
		handler.stopSound();
	}
	
	/**
	 * Creates notification that will be shown when service works
	 */
	private Notification getNotification() {
		CharSequence text = getText(R.string.alarm_ringing);		
		Intent act = new Intent(this, AlarmActivity.class);
		// Tapping the notification opens AlarmActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,act,0);
		
        NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.alarm_ringing)
				.setContentTitle(text);
        
        mBuilder.setContentIntent(contentIntent);
        
        return mBuilder.build();
	}
	
	private void cancelServiceIfNotRinging(){
		String selection = "isringing=?";
		String[] selectionArgs = new String[]{"1"};				
		Cursor cur = resolver.query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);		
		if(!cur.moveToFirst()){			
			doDestroyStuff();
			stopSelf();
		}		
		cur.close();
	}

	private class AlarmContentObserver extends ContentObserver {
		public AlarmContentObserver(Handler handler) {
			super(handler);
		}
	
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			cancelServiceIfNotRinging();
		}
	}
}
