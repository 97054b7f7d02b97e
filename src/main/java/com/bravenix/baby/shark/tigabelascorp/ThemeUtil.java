package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from themes, for tinting controls to match the toolbar.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource id a theme attribute points at (e.g. the toolbar's theme overlay), 0 if unset.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context themed with the given theme overlay.
     */
    public static Context themeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The default colour of the theme's primary text.
     */
    public static int getDefaultColor(Context themed) {
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        return value.resourceId != 0
                ? ContextCompat.getColorStateList(themed, value.resourceId).getDefaultColor() : value.data;
    }

    /**
     * The colour with its alpha scaled by the theme's disabled alpha (half when unset).
     */
    public static int getDimmedColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * The colour a theme attribute of the context names, e.g. R.attr.colorPrimary.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
