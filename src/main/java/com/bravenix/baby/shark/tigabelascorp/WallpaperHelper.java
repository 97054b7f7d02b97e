package com.bravenix.baby.shark.tigabelascorp;

import android.app.Activity;
import android.content.Intent;

/**
 * How the galleries set a wallpaper on this device: the system's wallpaper picker is the fallback
 * when no app takes the exported photo.
 */
public final class WallpaperHelper {
	private WallpaperHelper() {
	}

	/**
	 * True when the device wants the exported photo handed to another app even where
	 * WallpaperManager could take the asset directly (before Gingerbread); no device here does.
	 */
	public static boolean isPreferred() {
		return false;
	}

	/** True when an activity resolves the system's wallpaper picker. */
	public static boolean isAvailable() {
		final AndromoApplication app = AndromoApplication.getInstance();
		return pickerIntent().resolveActivity(app.getPackageManager()) != null;
	}

	/** Opens the system's wallpaper picker. */
	public static void launch(final Activity activity) {
		activity.startActivity(pickerIntent());
	}

	private static Intent pickerIntent() {
		return new Intent(Intent.ACTION_SET_WALLPAPER);
	}
}
