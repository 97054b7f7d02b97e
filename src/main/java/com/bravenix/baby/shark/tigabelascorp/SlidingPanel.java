/*
 * Panel that shows or hides itself at the bottom of its parent, optionally sliding vertically by
 * its own height. The constructor reads the slide duration from XML attributes and loads a fade
 * animation once. Expanding pins the panel to the bottom and slides it up. Collapsing a visible
 * panel slides it down with a fade and hides it only when the animation ends; otherwise the panel
 * hides at once. SavedState parcels one int after the base view state.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The animation duration is in milliseconds, 300 when
        // unset. The array is recycled once it has been read.
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);

        duration = styledAttributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        styledAttributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setExpanded(boolean newExpanded, boolean animate) {
        // Calling with the current state does nothing, so a repeated call never restarts an
        // animation.
        if (newExpanded == expanded) {
            return;
        }

        // Measured before the state changes: a panel with no part on screen is hidden at once
        // instead of animated out.
        boolean originallyVisible = getLocalVisibleRect(new Rect());
        Animation animation = null;
        // True makes every child share the set's interpolator, so the accelerating curve set below
        // drives both the slide and the fade.
        AnimationSet animationSet = new AnimationSet(true);
        expanded = newExpanded;

        if (expanded) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);

            if (animate) {
                // Starts one panel height below its resting place: a panel 200 px tall moves from
                // y=200 to y=0.
                animation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
            }
        } else if (animate && originallyVisible) {
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
            // The view stays visible while it slides out; the listener sets it to GONE at the end.
            animation.setAnimationListener(animationListener);
            animationSet.addAnimation(fadeAnimation);
        } else {
            setVisibility(View.GONE);
        }

        // The animation stays null when animate is false or when the panel is hidden at once, so
        // nothing starts.
        if (animate && animation != null) {
            animationSet.addAnimation(animation);
            // The set's duration is pushed down to its children, so it overrides the loaded fade's
            // own duration.
            animationSet.setDuration(duration);
            animationSet.setInterpolator(new AccelerateInterpolator(1.0f));

            startAnimation(animationSet);
        }
    }

    // Hides the panel once the slide-out animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends BaseSavedState {
        int state;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Read after the base state, in the same order that writeToParcel writes it.
            state = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeInt(state);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
