/*
 * Reads the installed package's version name for display, so callers always get a string and never
 * null.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.content.pm.PackageManager;

/*
 * Version of the installed package.
 */
public class VersionInfo {

    // The installed package's versionName, or "" when the package manager has none for it.
    public static String getVersionName(Context c) {
        try {
            // Flags 0 asks for the basic PackageInfo only. The catch is there for the checked
            // exception the lookup declares.
            String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
