package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The viewer's pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {
	/**
	 * A page view that holds the current gesture for itself; while it is set, the pager does not
	 * take touches for a swipe. The screen releases it when a page is selected.
	 */
	public View gestureOwner;

	public PhotoViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		return gestureOwner == null && super.onInterceptTouchEvent(ev);
	}
}
