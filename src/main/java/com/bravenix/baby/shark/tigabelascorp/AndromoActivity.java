package com.bravenix.baby.shark.tigabelascorp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: content view, toolbar, detail style and the Up action to the
 * parent screen named by the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers what a screen's features allow.
	 */
	public static class ActivityFeatures {
		/**
		 * True when the activity names a parent class that can be loaded.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return activity.findParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from a toolbar image: -1 asks the screen for its theme colours.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class of {@link #getParentClassNamesArray()} that loads as an activity, or null.
	 */
	Class<?> findParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> c = Class.forName(name);
					if (Activity.class.isAssignableFrom(c)) {
						return c;
					}
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
		}
		return null;
	}

	public void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Hook for loading ads after the screen is shown; ads are a stand-in here (AdHelper).
	 */
	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
