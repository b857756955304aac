package com.alvelix.solidalarmextpro.core;

import android.media.AudioManager;

/**
 * Thread class that raises the volume step by step up to the end value within {@link #RISING_TIME}
 */
public class VolumeRiserThread extends Thread {		
	// Limited time for increase of volume
	private static final long RISING_TIME = 15000;
	
	// Read by the sound manager thread, so each write must be seen at once.
	private volatile boolean end;
	private AudioManager audio;
	private int endSound;
	
	/**
	 * Creates new volume riser thread with specified audio manager and end sound level
	 * @param audio
	 * @param endSound
	 */
	public VolumeRiserThread(AudioManager audio,int endSound){		
		end = false;
		this.audio = audio;		
		// An end level of 0 is raised to 1 so the delay division below never divides by zero.
		this.endSound = (endSound==0)?1:endSound;
	}

	/**
	 * Implementation of {@link Thread} method run
	 */
	@Override
	public void run() {
		super.run();
		// Example: endSound 5 gives 3000 ms per step and reaches 5 after 15000 ms.
		long delay = RISING_TIME/endSound;
		int volume = 0;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
		// stopWorking ends the loop early. An interrupt is only logged and the step still happens.
		while(!end&&volume!=endSound){
			try {
				sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,++volume,0);
		}
		// After the target is reached, isWorking returns false.
		end = true;
	}
	
	/**
	 * Set flag that this thread should be finished
	 */
	public void stopWorking(){
		end = true;
	}
	
	/**
	 * Return is the thread end's state
	 */
	public boolean isWorking(){
		return !end;
	}
}
