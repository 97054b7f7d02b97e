package com.bravenix.baby.shark.tigabelascorp;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Decodes one asset photo for an ImageView off the UI thread, through the shared
 * {@link CaptionSettings} cache, and shows it while the view's tag still names that asset (a
 * recycled view may have moved on to another photo).
 */
public class ImageLoadTask extends AsyncTask<CaptionSettings, Void, BitmapDrawable> {
	private final ImageView imageView;
	private final String assetPath;
	// The view's width when it is fixed, else the screen's longer side.
	private final int size;

	public ImageLoadTask(final ImageView imageView, final String assetPath) {
		this.imageView = imageView;
		this.assetPath = assetPath;
		final ViewGroup.LayoutParams params = imageView.getLayoutParams();
		final DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
		size = (params != null && params.width > 0) ? params.width : Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	protected BitmapDrawable doInBackground(final CaptionSettings... cache) {
		return cache[0].decode(assetPath, size);
	}

	@Override
	protected void onPostExecute(final BitmapDrawable drawable) {
		if (drawable != null && assetPath.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
		}
	}
}
