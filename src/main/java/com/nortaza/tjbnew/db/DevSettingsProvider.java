/*
 * Exposes MyHelper's settings table as a content provider: query, insert, update and delete all go
 * straight to MyHelper.SETTING_TABLE with the caller's selection. The Uri chooses nothing and is
 * only used to build the Uri that insert returns.
 */
package com.nortaza.tjbnew.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 设备参数: the tracker settings kept per dev_id in MyHelper's devsettings table, at
 * Constants.DEV_SETTINGS_URI.
 */
public class DevSettingsProvider extends ContentProvider {

	private MyHelper helper;

	@Override
	public boolean onCreate() {
		helper = new MyHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(MyHelper.SETTING_TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(MyHelper.SETTING_TABLE, null, values);
		// The new row id is appended to the caller's Uri; when SQLite rejects the row, insert
		// returns -1 and that becomes the last path segment.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(MyHelper.SETTING_TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(MyHelper.SETTING_TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any Uri.
		return null;
	}
}
