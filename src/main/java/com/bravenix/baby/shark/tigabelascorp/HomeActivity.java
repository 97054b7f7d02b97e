/*
 * Builds a plain ListView of screen titles in code, with no layout file, and starts the screen for
 * the tapped row. TITLES and SCREENS are parallel arrays read at the same index.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	static final int[] TITLES = {R.string.Gallery100965_activity_title, R.string.Gallery100967_activity_title,
			R.string.Audio185475_activity_title, R.string.Audio309079_activity_title};
	/**
	 * Must keep the same length and order as TITLES, since row n opens SCREENS[n]; a mismatch
	 * opens the wrong screen or throws ArrayIndexOutOfBoundsException.
	 */
	static final Class<?>[] SCREENS = {Gallery100965.class, Gallery100967.class, Audio185475.class, Audio309079.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			// Resolved once here so the adapter holds plain strings.
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
