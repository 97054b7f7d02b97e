/*
 * A RecyclerView that drops its adapter when it leaves the window, so no adapter or child views
 * stay attached to it after detach; its three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases its adapter when detached from the window
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with removeAndRecycleExistingViews set to true clears the adapter and
        // recycles the current child views; this runs after the normal detach handling in super.
        swapAdapter(null, true);
    }
}
