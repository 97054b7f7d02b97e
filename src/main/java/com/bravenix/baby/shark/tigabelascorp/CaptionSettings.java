package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The process-wide cache of asset bitmaps that the photo grids and viewers share, so a photo is
 * not resampled and loaded from assets again each time its view is bound.
 */
public final class CaptionSettings {
	private static CaptionSettings instance;

	private final AssetManager assets;
	private final Resources resources;
	// Sized in kilobytes: an eighth of the heap.
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8192)) {
		@Override
		protected int sizeOf(final String key, final BitmapDrawable value) {
			return value.getBitmap().getByteCount() / 1024;
		}
	};

	private CaptionSettings(final Context context) {
		assets = context.getAssets();
		resources = context.getResources();
	}

	public static synchronized CaptionSettings getInstance(final Context context) {
		if (instance == null) {
			instance = new CaptionSettings(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the cached drawable of the asset, or null after starting task, which decodes and
	 * caches it off the UI thread and then shows it in its view.
	 */
	public BitmapDrawable loadBitmap(final String assetPath, final ImageLoadTask task) {
		final BitmapDrawable cached = cache.get(assetPath);
		if (cached == null) {
			task.execute(this);
		}
		return cached;
	}

	/**
	 * Decodes the asset sampled down by powers of two while both sides stay at least size pixels,
	 * and caches it. Returns null when the asset cannot be read.
	 */
	BitmapDrawable decode(final String assetPath, final int size) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeAsset(assetPath, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		final Bitmap bitmap = decodeAsset(assetPath, options);
		if (bitmap == null) {
			return null;
		}
		final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		cache.put(assetPath, drawable);
		return drawable;
	}

	private Bitmap decodeAsset(final String assetPath, final BitmapFactory.Options options) {
		try {
			final InputStream in = assets.open(assetPath);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
