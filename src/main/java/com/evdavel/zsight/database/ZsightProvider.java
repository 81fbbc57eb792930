package com.evdavel.zsight.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Serves the deviceinfo and media tables of ZsightDatabaseHelper under both authorities the
 * manifest declares. The table is taken from the URI's path (content://authority/table), not from
 * the authority: providers are created before ZsightApp sets ProviderConstants' authorities.
 * Selections and sort orders from callers are passed to SQLite as they are.
 */
public class ZsightProvider extends ContentProvider {

	private ZsightDatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = ZsightDatabaseHelper.getInstance(getContext());
		return true;
	}

	private static String getTable(Uri uri) {
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (ProviderConstants.DeviceInfoDB.TABLE.equals(table) || ProviderConstants.Media.TABLE.equals(table)) {
			return table;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(getTable(uri));
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null,
				null, sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.evdavel." + getTable(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
		// The media table's time column is NOT NULL, and no caller gives it: the row is stamped
		// with the time it is stored.
		if (ProviderConstants.Media.TABLE.equals(table) && !row.containsKey("time")) {
			row.put("time", System.currentTimeMillis());
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insert(table, null, row);
		if (id < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
