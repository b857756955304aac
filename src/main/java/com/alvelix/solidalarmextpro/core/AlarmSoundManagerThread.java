package com.alvelix.solidalarmextpro.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.model.AlarmPreferences;

import java.util.Random;

/**
 *	An alarm thread designed for sounds managing 
 */
public class AlarmSoundManagerThread extends Thread {
	// Raw sounds that correspond to snoozes_finished status
	private static int[] snoozesFinishedSounds = new int[]{
		R.raw.snoozes_finished1,R.raw.snoozes_finished2,R.raw.snoozes_finished3,R.raw.snoozes_finished4,
		R.raw.snoozes_finished5,R.raw.snoozes_finished6,R.raw.snoozes_finished8};
	
	// Raw sounds that correspond to irritating status
	private static int[] hardSounds = new int[]{
		R.raw.irritating1,R.raw.irritating2,R.raw.irritating3,R.raw.irritating4,R.raw.irritating5,
		R.raw.irritating6,R.raw.irritating7,R.raw.irritating8,R.raw.irritating9};
	
	// Static template for custom vibration of the handset 
	private static long[] vibroTemplate = new long[]{0,100,100,200,100,250,100,300,100,350,100,400,100,500};
	
	private ToneGenerator toneGenerator;	
	private Vibrator vibrator;
	private AudioManager audioManager;
	private AlarmPreferences prefs;
	
	private Handler postSoundHandler;
	
	private MediaPlayer player;
	
	private Context context;
	
	private VolumeRiserThread volumeRiser;
	
	private int alarmMode;
	private int soundVolume;
	// Written by the service thread and read by this one, so each write must be seen at once.
	private volatile boolean working;	
	
	// Starts the alarm sound at max volume, easy or hard depending on preferences
	private Runnable startAlarmSoundRunnable = new Runnable() {
		@Override
		public void run() {
			stopSound();
			setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			if(prefs.isEasyWakeUpEnabled()){
				startEasySound();
			}else{
				startHardSound();
			}
		}
	};
	
	// Runnable definition for startEasySound method. Basic features are included
	private Runnable startEasySoundRunnable = new Runnable() {
		@Override
		public void run() {
			stopSound();
			player = getEasyWakeUpPlayer();			
			player.start();
		}
	};
	
	// Definition of OnCompletionListener for easy sound, which basically determines which sound to play next
	private MediaPlayer.OnCompletionListener onEasySoundCompletedListener = new MediaPlayer.OnCompletionListener() {				
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(prefs.isHardWakeUpEnabled())
				startHardSound();
			else
				startEasySound();}
	};
	
	// Definition of OnCompletionListener for hard sound, which basically determines which sound to play next
	private MediaPlayer.OnCompletionListener onHardSoundCompletedListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			startHardSound();}
	};
	
	// Definition of OnCompletionListener for snoozes_finished sound, which basically determines which sound to play next
	private MediaPlayer.OnCompletionListener onSnoozesFinSndCompletedListener = new MediaPlayer.OnCompletionListener() {			
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(prefs.isHardWakeUpEnabled())
				startHardSound();
			else
				startEasySound();}
	};
	
	/**
	 * Creates new sound manager thread with specified context and alarm mode
	 * @param context
	 * @param alarmMode
	 */
	public AlarmSoundManagerThread(Context context, int alarmMode){
		this.context = context;
		prefs = new AlarmPreferences(context, alarmMode);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		toneGenerator =  new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		// This Handler binds to the looper of the thread that constructs this object, not to this
		// thread. Delayed sound starts run there, so that thread needs a Looper.
		postSoundHandler = new Handler();
		soundVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		working = true;
		this.alarmMode = alarmMode;
	}

	/**
	 * Implementation of {@link Thread} method run
	 */
	@Override
	public void run() {
		// Only the first sound starts on this thread; later sounds come from completion listeners
		// and postSoundHandler.
		startAlarmSoundRunnable.run();
		while(working){
			// While working, the stream volume is reset to soundVolume whenever it differs, unless
			// a riser is still raising it.
			if(volumeRiser!=null&&!volumeRiser.isWorking()||volumeRiser==null){
				int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(vol!=soundVolume)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundVolume, 0);				
			}			
		}
		// stopWorking only clears the flag; the sound and the tone generator are released here once
		// the loop sees it.
		stopSound();
		toneGenerator.release();
	}
	
	public void stopWorking(){
		working = false;
	}
	
	/**
	 * Starts ringing of the easy sound
	 */
	public void startEasySound() {
		stopSound();
		setVolume(prefs.getEasyWakeUpSoundLevel());
		if(prefs.isWrongBoxEnabled()){
			// A 2000 ms tone plays first, then the easy sound starts after getWrongBoxTime ms.
			// Earlier pending starts are dropped so only one remains.
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,2000);					
			postSoundHandler.removeCallbacksAndMessages(null);
			postSoundHandler.postDelayed(startEasySoundRunnable, prefs.getWrongBoxTime());
		}else{
			startEasySoundRunnable.run();
		}
	}

	/**
	 * Get and prepare for play easy wake up player
	 */
	protected MediaPlayer getEasyWakeUpPlayer() {
		stopSound();
		
		// A rising easy sound replaces any previous riser with one that climbs to the easy level.
		if(prefs.isEasyWakeUpSoundRising()){
			if(volumeRiser!=null)
				volumeRiser.stopWorking();
			volumeRiser = new VolumeRiserThread(audioManager,prefs.getEasyWakeUpSoundLevel());
			volumeRiser.start();
		}
		
		MediaPlayer player = null;
		
		if(prefs.isEasyWakeCustomSoundEnabled()){			
			player = MediaPlayer.create(context,Uri.parse(prefs.getEasyWakeSound()));
		}
					
		// This falls back to the bundled sound when no custom sound is set or the URI cannot be
		// created, since MediaPlayer.create returns null then.
		if(player==null)
			player = MediaPlayer.create(context,R.raw.alarm_sound);		
		
		player.setOnCompletionListener(onEasySoundCompletedListener);
		
		return player;
	}

	/**
	 * Starts ringing of the hard wake up sound
	 */
	public void startHardSound() {	
		stopSound();
		setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		if(prefs.isVibroEnabled()){
			// A repeat index of -1 plays the off/on millisecond pattern once.
			vibrator.vibrate(vibroTemplate,-1);						
		}
		toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);
		player = getHardWakeUpPlayer();
		player.start();
	}	
	
	/**
	 * Get and prepare for play hard wake up player
	 */
	private MediaPlayer getHardWakeUpPlayer() {
		stopSound();
		Random rnd = new Random(System.currentTimeMillis());		
		// The Random is seeded with the current time and picks one of the hard sounds each round.
		MediaPlayer player = MediaPlayer.create(context,hardSounds[rnd.nextInt(hardSounds.length)]);				
		player.setOnCompletionListener(onHardSoundCompletedListener);
		
		return player;
	}

	/**
	 * Starts ringing of the snoozes_finished sound
	 */
	public void startSnoozesFinishedSound(){	
		stopSound();
		setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		if(prefs.isVibroEnabled()){
			vibrator.vibrate(vibroTemplate,-1);						
		}
		player = getSnoozesFinishedPlayer();
		player.start();
	}	
	
	/**
	 * Get and prepare for play snoozes_finished player
	 */
	private MediaPlayer getSnoozesFinishedPlayer() {
		stopSound();
		Random rnd = new Random(System.currentTimeMillis());		
		player = MediaPlayer.create(context,snoozesFinishedSounds[rnd.nextInt(snoozesFinishedSounds.length)]);				
		player.setOnCompletionListener(onSnoozesFinSndCompletedListener);
		
		return player;
	}

	/**
	 * Stops all players and call {@link VolumeRiserThread#stopWorking} if there is one 
	 */
	public void stopSound() {
		// Pending delayed starts, the tone, the riser and the player are all stopped here. The
		// player field keeps pointing at the released instance.
		postSoundHandler.removeCallbacksAndMessages(null);
		toneGenerator.stopTone();
		if(volumeRiser!=null)
			volumeRiser.stopWorking();
		if(player!=null)
			player.release();
	}

	/**
	 * Starts ringtone of snooze sound
	 */
	public void startSnoozeSound() {
		stopSound();		
		setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		if(prefs.isSnoozeSoundEnabled()){						
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, 1000);			
		}							
		postSoundHandler.removeCallbacksAndMessages(null);
		// After getSnoozeDelay ms the alarm sound restarts at max volume.
		postSoundHandler.postDelayed(startAlarmSoundRunnable, prefs.getSnoozeDelay());
	}

	/**
	 * Updates volume of device
	 * @param soundLevel
	 */
	private void setVolume(int soundLevel) {
		// The stored level is the one the run loop keeps enforcing.
		soundVolume = soundLevel;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundLevel, 0);		
	}

	/**
	 * Get the value of alarm mode
	 */
	public int getAlarmMode(){
		return alarmMode;
	}
	
	/**
	 * Return boolean value of working state
	 */
	public boolean isWorking(){
		return working;
	}
	
}
