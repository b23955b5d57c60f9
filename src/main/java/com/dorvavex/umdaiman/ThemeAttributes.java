/*
 * Resolves attributes through the context's theme: resolveResourceId keeps a reference as a
 * resource id, while resolveColor follows references to the final colour. obtainStyle returns a
 * two-entry array with the accent at index 0 and the secondary text colour at index 1.
 * getAccentColor reads index 0, and getInactiveColor reads index 1 and then recycles the array, so
 * it must be the last call on it.
 */
package com.dorvavex.umdaiman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * Returns the resource id the theme attribute points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the referenced resource id rather than the value it
        // points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The boolean result is ignored, so an unresolved attribute returns the fresh TypedValue's
        // data of 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Returns the accent and secondary text colours of a style, in that order.
     */
    static TypedArray obtainStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, new int[]{R.attr.colorAccent, android.R.attr.textColorSecondary});
    }

    static int getAccentColor(TypedArray style) {
        return style.getColor(0, Color.WHITE);
    }

    /**
     * The style's secondary text colour, or else the accent colour at 40% opacity. Recycles the
     * style.
     */
    static int getInactiveColor(TypedArray style, int accentColor) {
        // Keeps the accent's RGB bits and sets alpha to 0x66 (102 of 255, about 40%); for example,
        // 0xFF2196F3 becomes 0x662196F3.
        int color = style.getColor(1, (accentColor & 0x00FFFFFF) | 0x66000000);
        style.recycle();
        return color;
    }
}
