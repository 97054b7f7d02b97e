// Stand-in for the device's media store as a target-28 app sees it: Robolectric's own media store refuses
// `_data` rows ("Mutation of _data is not allowed"), which the galleries' "Set as wallpaper" looks up and adds.
// It keeps the inserted rows and answers the galleries' one lookup, the `_id` of the row whose `_data` is given.
package com.bravenix.baby.shark.tigabelascorp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaRows extends ContentProvider {
	/** The inserted rows; row i has the _id i + 1. */
	final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Answers the _id of each row whose _data is the selection's one argument. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
		for (int i = 0; i < rows.size(); i++) {
			if (selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
				cursor.addRow(new Object[]{i + 1});
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Keeps the row and answers its URI, content://media/external/images/media/<n>. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
