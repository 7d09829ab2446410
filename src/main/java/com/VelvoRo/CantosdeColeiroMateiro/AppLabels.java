/*
 * Resolves the app's display label: a nonzero string resource id is read with getString, while 0
 * falls back to the label the package manager loads from the application info.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;

/**
 * The app's label for the "listening to %s" share text.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the app's label (0 when the label is not a resource); the screens
     * keep it and hand it back to getLabel.
     */
    public static int getDefaultColor(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context c, int value) {
        if (value != 0) {
            return c.getString(value);
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
