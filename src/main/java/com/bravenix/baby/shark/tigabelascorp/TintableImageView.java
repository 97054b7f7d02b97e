package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints its image through a colour filter taken from a ColorStateList and
 * re-applies it when the drawable state changes.
 */
public class TintableImageView extends ImageView {
    /**
     * The PorterDuff mode used when applying {@link #tintList} as a colour filter.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * The state list of colours used to tint the image, or null for no tint.
     */
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initTint(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        initTint(context, attributeSet, defStyleAttr);
    }

    private void initTint(Context context, AttributeSet attributeSet, int defStyleAttr) {
        if (context == null) {
            return;
        }

        try {
            TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
            // A colour resource is preferred so AppCompatResources can resolve it. Otherwise the
            // inline value is read, which is null when the attribute is absent, leaving the image
            // untinted.
            int resourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tintColors, 0);
            tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : tintTypedArray.getColorStateList(R.styleable.TintableImageView_tintColors);

            tintTypedArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException notFoundException) {
            // Fail silently
        }
    }

    private void applyTint() {
        if (tintList == null) {
            return;
        }

        int[] stateSet = getDrawableState();
        // When no state matches, the colour is 0. With SRC_IN that draws the image fully
        // transparent.
        int color = tintList.getColorForState(stateSet, 0);

        setColorFilter(color, tintMode);
    }

    /**
     * Applies a tint to the image view, or clears the colour filter when the tint is null.
     *
     * @param tint The state list of colors to be used for the tint
     * @param mode The PorterDuff mode used to apply the tint
     */
    public final void setImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        if (tintList != null) {
            int[] stateSet = getDrawableState();

            super.setColorFilter(tintList.getColorForState(stateSet, 0), tintMode);
            invalidate();
        } else {
            // A null tint removes any colour filter, including one set directly through
            // setColorFilter.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need re-applying; a single-colour list keeps the filter it already
        // set.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
