// Stand-in for the ad service's units: only the sizes the screens name.
package com.bravenix.baby.shark.tigabelascorp;

public final class AdUnits {
	private AdUnits() {
	}

	public enum AdSize {
		CONTENT
	}
}
