package com.bravenix.baby.shark.tigabelascorp;

import android.app.Application;

/**
 * The app's Application; set before any content provider is created.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public static AndromoApplication getInstance() {
		return instance;
	}

	public AndromoApplication() {
		// Set on construction, before the content providers are created.
		instance = this;
	}
}
