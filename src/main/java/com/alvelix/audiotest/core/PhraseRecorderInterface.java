/*
 * Callbacks that a recorder thread fires as it waits for a spoken phrase, records it and finishes.
 */
package com.alvelix.audiotest.core;

public interface PhraseRecorderInterface {
	public void onRecordCompleted(boolean mIsVoiceRecorded);
	public void onRecordStarted();
	public void onRecordProgress(int volume_level);
	public void onWaitingForVoice();
}
