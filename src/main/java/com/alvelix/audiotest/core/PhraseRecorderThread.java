/*
 * Records one spoken phrase from the microphone into a 3GP/AMR file on its own thread, reporting
 * through the callback. run measures a noise baseline, restarts the recorder until the smoothed
 * level clearly rises above or falls below it, then records until the level settles back near it.
 * One Medium instance carries the smoothed level through every phase.
 */
package com.alvelix.audiotest.core;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class PhraseRecorderThread extends Thread {
	private String mFileName = null;

	private PhraseRecorderInterface iCallback;

	private MediaRecorder mRecorder = null;

	private static final String TAG = "PhraseRecorderThread";

	private static final String ERROR_RECORD = "Cannot prepare recording";

	/**
	 * Margin around the baseline in getMaxAmplitude units: with a baseline of 1000, voice starts
	 * above 1400, the wait ends without voice at 600 or less, and voice ends at 1100 or less (400
	 * / 4 = 100).
	 */
	private static final int VOICE_RECOGNIZE_AMPLITUDE = 400;
	private static final long AFTERWORD_DELAY = 300;

	/**
	 * Running average where each new sample counts for half: from 0, adding 100 gives 50, then
	 * adding 300 gives 175.
	 */
	class Medium {
		int value = 0;

		public Medium(int val) {
			value = val;
		}

		public void add(int val) {
			value = (value + val) / 2;
		}

		public int getMedium() {
			return value;
		}
	};

	public PhraseRecorderThread(String fileName, PhraseRecorderInterface iCBack) {
		mFileName = fileName;
		iCallback = iCBack;
	}

	@Override
	public void run() {
		boolean mIsVoiceRecorded = true;

		int val = 0;

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, ERROR_RECORD);
			mRecorder.release();
			mRecorder = null;
			iCallback.onRecordCompleted(false);
			return;
		}

		mRecorder.start();

		// determine average phone noise
		int cnt = 0;

		Medium med = new Medium(0);

		// getMaxAmplitude returns 0 when nothing was sampled since the last call, so only non-zero
		// readings count; these ten are discarded while the level settles.
		while (cnt < 10) {

			val = mRecorder.getMaxAmplitude();

			if (val != 0)
				cnt++;

		}

		cnt = 0;

		// take sample medium
		while (cnt < 5) {

			val = mRecorder.getMaxAmplitude();

			if (val != 0) {
				cnt++;
				med.add(val);
			}
		}

		// Five readings of 800 give 400, 600, 700, 750, 775, so the baseline leans toward recent
		// samples.
		int min_med_at_start_phrase = med.getMedium();

		iCallback.onWaitingForVoice();

		// wait for voice start or for the level to drop below the noise
		while (true) {
			// Each pass restarts the recording into the same file, so the saved clip begins near
			// where the voice rises; med carries over between passes.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;

			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(mFileName);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			try {
				mRecorder.prepare();
			} catch (IOException e) {
				Log.e(TAG, ERROR_RECORD);
				mRecorder.release();
				mRecorder = null;
				iCallback.onRecordCompleted(false);
				return;
			}

			mRecorder.start();

			cnt = 0;

			while (cnt < 50) {
				val = mRecorder.getMaxAmplitude();

				if (val != 0) {
					med.add(val);
					cnt++;
				}

				if (med.getMedium() <= min_med_at_start_phrase
						- VOICE_RECOGNIZE_AMPLITUDE) {
					mIsVoiceRecorded = false;
					break;
				}

				if (med.getMedium() > min_med_at_start_phrase
						+ VOICE_RECOGNIZE_AMPLITUDE)
					break;

			}

			if (!mIsVoiceRecorded)
				break;

			if (med.getMedium() > min_med_at_start_phrase
					+ VOICE_RECOGNIZE_AMPLITUDE)
				break;
		}

		if (mIsVoiceRecorded) {
			// voice start track
			iCallback.onRecordStarted();

			// wait for voice end
			while (true) {
				val = mRecorder.getMaxAmplitude();

				if (val != 0) {
					med.add(val);
				}

				// After the level drops, the sleep and 20 further polls, zeros included, let a
				// resumed voice lift the average before the final check.
				if (med.getMedium() <= min_med_at_start_phrase
						+ VOICE_RECOGNIZE_AMPLITUDE / 4) {
					try {
						Thread.sleep(AFTERWORD_DELAY);
					} catch (Exception e) {
						/* ignore */
					}

					cnt = 0;
					while (cnt < 20) {
						val = mRecorder.getMaxAmplitude();
						if (val != 0) {
							med.add(val);
						}
						cnt++;
					}
				}

				iCallback.onRecordProgress(med.getMedium());

				if (med.getMedium() <= min_med_at_start_phrase
						+ VOICE_RECOGNIZE_AMPLITUDE / 4) {
					break;
				}
			}
		}

		// Reached after a phrase and after the no-voice exit; in both the recorder is still
		// running.
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;

		iCallback.onRecordCompleted(mIsVoiceRecorded);

	}
}
