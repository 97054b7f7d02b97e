package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;

/**
 * The application's name, theme and screen mode, as the screens ask for them.
 */
public final class AppNames {
	private AppNames() {
	}

	/** The application's theme resource, 0 when it has none. */
	public static int getThemeRes(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** The application's label. */
	public static String getAppName(Context context, int themeRes) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The screen's orientation, one of Configuration.ORIENTATION_*. */
	public static int getScreenMode(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
