/*
 * Speaks the current time by playing four stored clips: the hour number, "hours", the minute
 * number and "minutes". The constructor reads the clock once, fetches each phrase's audio blob
 * through the phrases content provider and writes it to external storage. play then chains
 * MediaPlayer instances through completion listeners, one file after another, and release deletes
 * the written files. addVocabulary seeds the provider with the phrase rows that this lookup needs.
 */
package com.alvelix.audiotest.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.alvelix.audiotest.model.PhrasesContract;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class PhraseTimePlayer {

	private static final String TAG = "TimePlayerThread";

	private static final String FILE_EXTENTION = ".3gp";
	
	/**
	 * Clips are written in the root of external storage, named by index: 0.3gp to 3.3gp.
	 */
	private static final String FILE_NAME_PREFFIX = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";

	private MediaPlayer mPlayer = null;

	File hh = null;
	File hours = null;
	File mm = null;
	File minutes = null;

	MediaPlayer.OnCompletionListener listener = null;

	/**
	 * Paths of the clips actually written, in play order; a phrase with no stored audio is left
	 * out.
	 */
	ArrayList<String> sounds = new ArrayList<String>();

	public void setOnCompletitionListener(MediaPlayer.OnCompletionListener list) {
		listener = list;
	}
	
	ContentResolver resolver;
	
	/**
	 * resolver must be assigned before init, since init queries through it.
	 */
	public PhraseTimePlayer(Context ctxt) {
		resolver = ctxt.getContentResolver();
		init();
	}


	
	/**
	 * Only stores the listener: resolver stays null and init is not run, so isPrepared returns
	 * false and play does nothing.
	 */
	public PhraseTimePlayer(Context ctxt,
			MediaPlayer.OnCompletionListener list) {

		listener = list;
	
	}
	
	
	/**
	 * Перемешает в файлы требуемые обрывки фраз
	 */
	private void init() {
		Calendar c = Calendar.getInstance();
		
		int idx = 0;

		// HOUR_OF_DAY and MINUTE are not zero-padded, so 14:05 looks up the phrases "14" and "5".
		String cHours = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		
		hh = writeWordSoundToFile(cHours, FILE_NAME_PREFFIX + String.valueOf(idx++) + FILE_EXTENTION);
		hours = writeWordSoundToFile("hours", FILE_NAME_PREFFIX + String.valueOf(idx++) + FILE_EXTENTION);
	
		String cMinutes = String.valueOf(c.get(Calendar.MINUTE));
		
		mm = writeWordSoundToFile(cMinutes, FILE_NAME_PREFFIX + String.valueOf(idx++) + FILE_EXTENTION);
		minutes = writeWordSoundToFile("minutes", FILE_NAME_PREFFIX + String.valueOf(idx++) + FILE_EXTENTION);
		
		if (hh != null)
			sounds.add(hh.getAbsolutePath());
		
		if (hours != null)
			sounds.add(hours.getAbsolutePath());
		
		if (mm != null)
			sounds.add(mm.getAbsolutePath());
		
		if (minutes != null)
			sounds.add(minutes.getAbsolutePath());			

	}

	/**
	 * Звук в сборе.
	 */
	public boolean isPrepared() {
		// True only when all four clips were written, so a partly found vocabulary plays nothing.
		return (hh!=null) && (hours!=null) && (mm!=null) && (minutes!=null);
	}

	
	/**
	 * проигрывает время
	 */
	public void play() {
		if (isPrepared()) {
			startPlaying(0);
		}
	}

	/**
	 * освобождает системные ресурсы
	 */
	public void release() {

		// Only the clip files are deleted; the players created by startPlaying are not touched
		// here.
		if (hh != null)
			hh.delete();	
		if (hours != null)
			hours.delete();
		if (mm != null)
			mm.delete();
		if (minutes != null)
			minutes.delete();		

	}

	/**
	 * осуществляет поиск в БД и при нахождении нужной фразы пишет файл аудио в
	 * файловую систему.
	 *
	 */
	private File writeWordSoundToFile(String phrase, String out_filename) {
		File ret = null;

		String sel = PhrasesContract.CommonDatatypes.PhraseItem.KEY_PHRASE + "= ?";

		String [] args = {phrase};
		
		Cursor curs = resolver.query(PhrasesContract.Phrases.CONTENT_URI, null, sel, args, null);
		
		// Only the first matching row is used; a row without audio, such as one added by
		// addVocabulary, yields null and no file.
		if (curs.moveToFirst()) {
			byte[] blob = curs.getBlob(curs.getColumnIndex(PhrasesContract.CommonDatatypes.PhraseItem.KEY_DATA));
			if (blob != null) {
				try {
					File file = new File(out_filename);
					FileOutputStream stream = new FileOutputStream(file);					
					try {
						stream.write(blob);
					} finally {
						stream.close();
					}
					// Set only once the whole clip is written.
					ret = file;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		curs.close();

		return ret;
	}

	/**
	 * Последовательно проигрывает 3gp файлы через MediaPlayer
	 */
	private void startPlaying(final int currentIdx) {
		// Each player but the last releases itself on completion and starts the next index; the
		// last gets the caller's listener, so it fires once, after the final clip. If a clip fails
		// to prepare, its player is released and the chain stops without calling the listener.
		if (currentIdx < sounds.size()) {
			
			String fileName = sounds.get(currentIdx);
			
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(fileName);
				
				if (currentIdx == sounds.size() -1) 
					mPlayer.setOnCompletionListener(listener);
				
				else
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							startPlaying(currentIdx + 1);
						}
					});
				
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				mPlayer.prepare();
				mPlayer.start();
				
			} catch (Exception e) {
				mPlayer.release();
				Log.e(TAG, "prepare() failed");
			}
		}

	}

	/**
	 * Заполняет таблицу возможными фразами для воспроизведения времени
	 * (часы, минуты, числа 0..60), которых в ней ещё нет.
	 */
	public static void addVocabulary(final Context ctxt) {
		// Runs on a new thread because it issues 63 queries plus inserts through the resolver; the
		// caller returns at once.
		Thread t = new Thread() {
			@Override
			public void run() {
				ContentResolver resolver = ctxt.getContentResolver();
				
				addWord(resolver, "hours");
				addWord(resolver, "minutes");
				
				// 0 to 60 covers every hour (0 to 23) and minute (0 to 59) that init can look up.
				for(int i = 0; i <= 60; i++) {
					addWord(resolver, String.valueOf(i));
				}
			}
			
			private void addWord(ContentResolver resolver, String phrase) {
				String sel = PhrasesContract.CommonDatatypes.PhraseItem.KEY_PHRASE + "= ?";

				String [] args = {phrase};
				
				Cursor curs = resolver.query(PhrasesContract.Phrases.CONTENT_URI, null, sel, args, null);

				// Inserts only missing phrases, so repeated calls add no duplicates; new rows hold
				// the phrase alone, with no audio data.
				if (!curs.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put(PhrasesContract.CommonDatatypes.PhraseItem.KEY_PHRASE, phrase);
					
					resolver.insert(PhrasesContract.Phrases.CONTENT_URI, values);
				}
				
				curs.close();
				
			}
			
			
		};
		
		t.start();
		
	}

}
