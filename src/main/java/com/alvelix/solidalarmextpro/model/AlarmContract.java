package com.alvelix.solidalarmextpro.model;

import android.content.ContentResolver;
import android.net.Uri;

public class AlarmContract {
	public static final String AUTHORITY = "com.alvelix.solidalarmextpro.alarmsprovider";
	private static final String PACKAGE = "com.alvelix.solidalarmextpro";

	/**
	 * PATH must stay equal to the path AlarmContentProvider registers with its UriMatcher.
	 */
	public static final class Alarms {
		public static final String PATH = "alarms";

		/**
		 * Returned by getType for the alarms URI.
		 */
		public static final String MIMETYPE = PACKAGE + "/alarmitem";

		public static final Uri CONTENT_URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.appendPath(PATH).build();
	}
}
