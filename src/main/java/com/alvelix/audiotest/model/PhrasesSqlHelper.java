/*
 * Creates and versions the SQLite database behind the phrases provider: one table whose rows hold
 * a phrase text, its language, its voice and its audio as a BLOB.
 */
package com.alvelix.audiotest.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PhrasesSqlHelper extends SQLiteOpenHelper {

	public static final String TABLE_PHRASES = "tb_phrases";

	private static final String TAG = "AlarmSqlHelper";

	private static final String INFO_DATABASE_UPDATED = "Database is upgraded. ";

	/**
	 * Must match the keys in PhrasesContract.CommonDatatypes.PhraseItem; _id is the row id name
	 * that Android cursor adapters expect.
	 */
	public static final String PH_KEY_ID = "_id";
	public static final String PH_KEY_LANGUAGE = "language";
	public static final String PH_KEY_VOICE = "voice";
	public static final String PH_KEY_PHRASE = "phrase";	
	public static final String PH_KEY_DATA = "audio_data";	
	
	public static final String DATABASE_NAME = "db_phrases_tts";

	public static final String CREATE_TABLE_PHRASES = 
			"create table " + TABLE_PHRASES + " (" 
			+ PH_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PH_KEY_PHRASE + " TEXT, " 
			+ PH_KEY_LANGUAGE + " TEXT, " 
			+ PH_KEY_VOICE + " TEXT, " 
			+ PH_KEY_DATA + " BLOB" 
			+ " );";

	public static final String DROP_TABLE_PHRASES = "drop table " + TABLE_PHRASES;

	/**
	 * Raising this runs onUpgrade on existing databases, which erases every stored phrase and its
	 * audio.
	 */
	public static final int DATABASE_VERSION = 1;

	public PhrasesSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PHRASES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, INFO_DATABASE_UPDATED);
		db.execSQL(DROP_TABLE_PHRASES);
		db.execSQL(CREATE_TABLE_PHRASES);
	}
}
