package com.bravenix.baby.shark.tigabelascorp;

/**
 * Told which grid item was tapped.
 */
public interface ItemClickListener {
	/**
	 * @param position the adapter position of the tapped item, -1 when it has none
	 */
	void onItemClick(int position);
}
