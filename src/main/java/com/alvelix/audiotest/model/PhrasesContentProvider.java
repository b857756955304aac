/*
 * Exposes the phrases SQLite table through one content URI. Every operation maps the URI to a
 * table name with the UriMatcher and runs the matching SQLiteDatabase call through
 * PhrasesSqlHelper. A change then notifies observers of that URI, and query cursors register the
 * same URI so they receive those notifications.
 */
package com.alvelix.audiotest.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhrasesContentProvider extends ContentProvider {

	/**
	 * Match code for the phrases collection URI; unregistered URIs match NO_MATCH (-1).
	 */
	private static final int PHRASES = 0;

	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher
				.addURI(PhrasesContract.AUTHORITY, PhrasesContract.Phrases.PATH,
						PHRASES);

	}
	
	private PhrasesSqlHelper sql;
	private Context context;
	private ContentResolver resolver;

	/**
	 * Caches the context, resolver and database helper; the helper opens the database only when
	 * first asked for it.
	 */
	@Override
	public boolean onCreate() {
		context = getContext();
		resolver = context.getContentResolver();
		sql = new PhrasesSqlHelper(context);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();
		int ret = db.delete(table, selection, selectionArgs);
		// Observers are notified only when at least one row was actually removed.
		if (ret > 0) {
			resolver.notifyChange(uri, null);
		}

		return ret;
	}

	@Override
	public String getType(Uri uri) {
		int type = sUriMatcher.match(uri);
		switch (type) {
		case PHRASES:
			return PhrasesContract.Phrases.MIMETYPE;
		}
		return null;
	}
	
	/**
	 * Returns null for any URI other than the phrases collection.
	 */
	public String getTableName(Uri uri) {
		int type = sUriMatcher.match(uri);
		switch (type) {
		case PHRASES:
			return PhrasesSqlHelper.TABLE_PHRASES;
		}
		return null;
		
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();
		long rowId = db.insert(table, null, values);
		// -1 means the insert failed, and then no notification is sent and null is returned.
		if (rowId != -1) {
			resolver.notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, rowId);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();		
		Cursor cur = db
				.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the URI so this cursor learns of later insert, update and delete notifications
		// on it.
		cur.setNotificationUri(resolver, uri);
		return cur;
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table = getTableName(uri);
		SQLiteDatabase db = sql.getWritableDatabase();
		int ret = db.update(table, values, selection, selectionArgs);
		// Like delete, notifies only when some row changed.
		if (ret > 0) {
			resolver.notifyChange(uri, null);
		}

		return ret;
	}


}
