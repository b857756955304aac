/*
 * Names shared by the provider and its clients: the authority, the collection URI and MIME type,
 * and the column names of a phrase row.
 */
package com.alvelix.audiotest.model;

import android.content.ContentResolver;
import android.net.Uri;

public class PhrasesContract {
	public static final String AUTHORITY = "com.alvelix.audiotest.phrasesprovider";
	private static final String PACKAGE = "com.alvelix.audiotest";

	public static final class Phrases {
		public static final String PATH = "alarms";

		public static final String MIMETYPE = PACKAGE + "/alarmitem";

		public static final Uri CONTENT_URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.appendPath(PATH).build();
	}
	
	public static final class CommonDatatypes {
		/**
		 * These names must stay equal to the PH_KEY_* columns in PhrasesSqlHelper, since queries
		 * and inserts pass them straight to SQLite.
		 */
		public static final class PhraseItem {
			public static final String KEY_ID = "_id";
			public static final String KEY_LANGUAGE = "language";
			public static final String KEY_VOICE = "voice";
			public static final String KEY_PHRASE = "phrase";
			public static final String KEY_DATA = "audio_data";
			public static final String CONTENT_ITEM_TYPE = "com.alvelix.audiotest/alarmitem";			
		}
	}

}
