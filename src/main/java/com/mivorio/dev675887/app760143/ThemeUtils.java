/*
 * Looks up single attributes in the theme of a context. Each lookup builds a one-entry
 * styled-attributes array, reads entry 0 with a default, and recycles the array in finally so it
 * goes back even if the read throws. Text colours are read as colour state lists and reduced to
 * their default colour, with a fallback the caller chooses.
 */
package com.mivorio.dev675887.app760143;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads resource ids and colours from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute names, 0 when the theme has none. */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Default 0 means "no resource", so callers must check for 0 before inflating or
            // loading anything with the result.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The given context is wrapped, not changed, so the theme applies only to attributes read and
     * views inflated through the returned context.
     */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The default colour of the theme's textColorPrimary, black when the theme has none. */
    public static int getTextColor(Context context) {
        return getTextColorAttr(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The default colour of the theme's textColorSecondary, the given primary colour when none. */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        // Passing the primary colour as the fallback means a theme without a secondary text colour
        // gives the same colour as the primary, not black.
        return getTextColorAttr(context, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour the theme attribute holds, 0 when the theme has none. */
    public static int getColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // With default 0 an unset attribute reads as fully transparent, which cannot be told
            // apart from a theme that sets transparent itself.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    private static int getTextColorAttr(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList colors = values.getColorStateList(0);
            // getDefaultColor takes the colour the list gives for no particular state, so a
            // selector of pressed and disabled colours still yields one plain colour.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            values.recycle();
        }
    }
}
