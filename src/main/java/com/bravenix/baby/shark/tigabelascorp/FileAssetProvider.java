/*
 * Serves files from the app's assets through content URIs, using the URI path without its leading
 * slash as the asset name. onCreate stores the AssetManager that the open and query methods use,
 * so they depend on it having run first. Both open methods return AssetManager.openFd results and
 * turn an IOException into FileNotFoundException with a localized message. query returns one row
 * with name, size, MIME type and data columns, and the size column appears only when a length was
 * found.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Accesses the app's assets through a content provider
 */
public class FileAssetProvider extends ContentProvider {
	private AssetManager assetManager;

	private static String unableToOpenMessage(Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports JPEG whatever the asset is, which matches the fixed MIME value that
		// query returns.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String filePath = uri.getPath().substring(1);
		if (filePath == null) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}

		try {
			// openFd works only for assets stored uncompressed in the package; a compressed asset
			// throws IOException, which is reported as FileNotFoundException.
			return assetManager.openFd(filePath);

		} catch (IOException e) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String filePath = uri.getPath().substring(1);
		if (filePath == null) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}

		try {
			return assetManager.openFd(filePath);

		} catch (IOException e) {
			throw new FileNotFoundException(unableToOpenMessage(uri));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		String filePath = uri.getPath().substring(1);
		// Length stays 0 when the asset cannot be opened, and 0 is then treated as unknown, so the
		// SIZE column is left out.
		long length = 0;
		if(filePath != null) {
			try {
				AssetFileDescriptor afd = assetManager.openFd(filePath);
				if(afd != null) {
					length = afd.getLength();
					try {
						// The descriptor is opened only to read its length, so it is closed right
						// away.
						afd.close();
					} catch (IOException e) {
						//ignored
					}
				}
			} catch (IOException e) {
				//ignored
			}
		}

		String[] cols = (length == 0) ?
				new String[]{
						OpenableColumns.DISPLAY_NAME,
						MediaStore.MediaColumns.MIME_TYPE,
						MediaStore.MediaColumns.DATA
				} :
				new String[]{
						OpenableColumns.DISPLAY_NAME,
						OpenableColumns.SIZE,
						MediaStore.MediaColumns.MIME_TYPE,
						MediaStore.MediaColumns.DATA
				};

		MatrixCursor cursor = new MatrixCursor(cols);
		// Values must line up with cols; the name and DATA columns both hold the last path
		// segment, such as a.jpg for images/a.jpg.
		Object[] vals =
				(length == 0) ?
						new Object[]{
								uri.getLastPathSegment(),
								"image/jpeg",
								uri.getLastPathSegment(),
						} :
						new Object[]{
								uri.getLastPathSegment(),
								length,
								"image/jpeg",
								uri.getLastPathSegment(),
						};

		cursor.addRow(vals);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
