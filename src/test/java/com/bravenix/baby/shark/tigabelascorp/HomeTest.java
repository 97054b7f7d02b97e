/*
 * Walks the home screen end to end: after MediaServer.start and AudioBinding.bind, it builds
 * HomeActivity and checks that its list shows the four TITLES in order. For each row it checks
 * that a click starts the matching entry of SCREENS, and that the up item on that screen starts
 * HomeActivity again.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void homeListsFourScreensEachOpensAndUpReturns() {
		MediaServer.start();
		AudioBinding.bind(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The cast assumes the list is the content view's first child, so a layout that wraps it
		// in another view would make this throw.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(home.getString(HomeActivity.TITLES[i]), list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(HomeActivity.SCREENS[i].getName(), opened.getComponent().getClassName());

			Activity screen = Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(Activity.class), opened)
					.setup().get();
			// android.R.id.home is the id that the action bar's up button reports to
			// onOptionsItemSelected.
			MenuItem up = new RoboMenuItem(android.R.id.home);
			screen.onOptionsItemSelected(up);
			assertEquals(HomeActivity.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
