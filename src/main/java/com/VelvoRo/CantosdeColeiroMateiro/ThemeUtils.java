/*
 * Resolves attributes against a context's theme, following references to their final values.
 * getThemeContext wraps a context with a given theme so that the colour getters read that theme's
 * values. getTextColor and getInactiveColor give an active and inactive pair, and the inactive one
 * falls back to the active one.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes, e.g. the toolbar theme the music controls take their tints from.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at; 0 when the theme does not set
     * it.
     */
    public static int getResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // Passing resolveRefs true follows attribute references to the value they end at.
        if (c.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeContext(Context c, int themeRes) {
        // The wrapper only overlays the theme; resources and everything else still come from c.
        return new ContextThemeWrapper(c, themeRes);
    }

    /**
     * The theme's primary text colour: the active tint.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour; the active colour when the theme has none.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            // Colour decoding is shared with resolveColor through colorOf.
            return colorOf(themed, value);
        }
        return activeColor;
    }

    /**
     * The colour of an attribute such as R.attr.colorPrimary; 0 when the theme does not set it.
     */
    public static int resolveColor(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(attr, value, true)) {
            return colorOf(c, value);
        }
        return 0;
    }

    /** A colour value, or the default colour of a colour state list. */
    private static int colorOf(Context c, TypedValue value) {
        // An inline colour such as a #rrggbb literal arrives as one of the colour int types, and
        // data then holds the ARGB value directly. Anything else is taken as a colour or colour
        // state list resource, and its default colour is used.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(c, value.resourceId).getDefaultColor();
    }
}
