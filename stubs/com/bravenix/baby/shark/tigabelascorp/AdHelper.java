// Stand-in for the ad service: it loads no ad. The screens call it where a banner would go.
package com.bravenix.baby.shark.tigabelascorp;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	/** Would load a banner into the holder; the stand-in leaves the holder empty. */
	public static void loadAd(Activity activity, LinearLayout holder) {
	}

	public static void loadAd(Activity activity, LinearLayout holder, AdUnits.AdSize size) {
	}

	/** Would resume the loaded ads; there are none. */
	public static void refresh() {
	}
}
