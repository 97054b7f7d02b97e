/*
 * Starts the local media server, asks the package manager for this package's MAIN/LAUNCHER
 * activity, then builds and sets it up under Robolectric. It drains the main looper and prints the
 * activity's class and title. It then walks the window's view tree depth first and prints each
 * visible TextView's text.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the manifest's MAIN/LAUNCHER activity in Robolectric, with
 * the local media server stand-in, and prints what that screen shows.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The server is started before setup so that a screen loading remote tracks can reach it,
		// and a second call returns at once.
		MediaServer.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		// get(0) throws when no launcher activity resolves, and asSubclass throws if the named
		// class is not an Activity.
		Class<? extends Activity> home = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, main).setup().get();
		shadowOf(activity.getMainLooper()).idle();
		System.out.println("Started " + home.getName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// isShown also skips text under a hidden ancestor. Every child is still visited with the
		// same indent, so the output stays flat.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
