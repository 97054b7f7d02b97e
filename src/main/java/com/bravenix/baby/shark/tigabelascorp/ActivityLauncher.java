/*
 * A static, uninstantiable helper that starts a given intent from a given activity by calling
 * startActivity.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens the galleries open.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	public static void start(final Activity activity, final Intent intent) {
		activity.startActivity(intent);
	}
}
