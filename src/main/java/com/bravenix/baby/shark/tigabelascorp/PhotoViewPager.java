package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The viewer's pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {
	/**
	 * The page view that holds the current gesture, if any; the screens release it when a page is
	 * selected. No page of this app claims a gesture, so the pager swipes as a ViewPager does.
	 */
	public View gestureOwner;

	public PhotoViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
