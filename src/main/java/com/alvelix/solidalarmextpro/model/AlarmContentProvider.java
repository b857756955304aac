/*
 * Every data call first passes its URI through getTableName, which maps the one registered alarms
 * URI to the table and throws for any other. The call then runs on the database helper built in
 * onCreate. Queries tie their cursor to the URI, and writes that change rows notify that same URI,
 * so cursors handed out earlier are told to reload.
 */
package com.alvelix.solidalarmextpro.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the alarms table of AlarmSqlHelper under AlarmContract.Alarms.CONTENT_URI and notifies
 * observers of that URI on every change. Other URIs match nothing.
 */
public class AlarmContentProvider extends ContentProvider {

	private static final int ALARMS = 0;

	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AlarmContract.AUTHORITY, AlarmContract.Alarms.PATH, ALARMS);
	}

	private AlarmSqlHelper sql;

	@Override
	public boolean onCreate() {
		sql = new AlarmSqlHelper(getContext());
		return true;
	}

	/**
	 * Throws IllegalArgumentException for any URI but the alarms one.
	 */
	private String getTableName(Uri uri) {
		if (sUriMatcher.match(uri) != ALARMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return AlarmSqlHelper.TABLE_ALARMS;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		// Unlike the data methods, an unknown URI gives null here rather than an exception.
		return sUriMatcher.match(uri) == ALARMS ? AlarmContract.Alarms.MIMETYPE : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cur = sql.getReadableDatabase().query(getTableName(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor with the queried URI, so a later notifyChange on that URI reaches
		// its observers.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = sql.getWritableDatabase().insert(getTableName(uri), null, values);
		// SQLiteDatabase.insert gives -1 when the row cannot be inserted; then null is returned
		// and no observer is told.
		if (rowId == -1) {
			return null;
		}
		notifyChange(uri);
		// For example, row 7 gives the alarms URI followed by /7.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int ret = sql.getWritableDatabase().update(getTableName(uri), values, selection,
				selectionArgs);
		// A write that matched no rows sends no notification.
		if (ret > 0) {
			notifyChange(uri);
		}
		return ret;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = sql.getWritableDatabase().delete(getTableName(uri), selection, selectionArgs);
		if (ret > 0) {
			notifyChange(uri);
		}
		return ret;
	}
}
