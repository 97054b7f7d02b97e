package com.bravenix.baby.shark.tigabelascorp;

/**
 * Features this build leaves out.
 */
public final class BuildFlags {
	private BuildFlags() {
	}

	/** True when this build may not set wallpapers; this one may. */
	public static boolean isWallpaperDisabled() {
		return false;
	}
}
