/*
 * Builds store links for the Market132092 screen: the store checks answer false, an id is cut from
 * a "details?id=" sublink, and openLink tries a URI before a fallback URL.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/*
 * Store links for Market132092. This build is for Google Play.
 */
public class MarketHelper {

    private static final String DETAILS_PREFIX = "details?id=";

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isSamsungMarket() {
        return false;
    }

    // The app id of a "details?id=<id>" sublink, e.g. "details?id=com.a.b" gives "com.a.b";
    // "" for any other sublink.
    public static String getAmazonAppId(String sublink) {
        if (!sublink.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = sublink.substring(DETAILS_PREFIX.length());
        // The id ends at the first '&', e.g. "details?id=com.a.b&hl=en" gives "com.a.b".
        int end = id.indexOf('&');
        return end >= 0 ? id.substring(0, end) : id;
    }

    // The Galaxy Store page of the sublink's app id, or "" when the sublink names none.
    public static String getSamsungLink(Context c, String sublink) {
        String id = getAmazonAppId(sublink);
        // An empty id gives "" rather than a link with no product.
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    // Views uri; when no installed app handles it, views fallbackUrl instead.
    public static void openLink(Context c, String uri, String fallbackUrl) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // Only the first start is guarded; if nothing handles the fallback either,
            // ActivityNotFoundException reaches the caller.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
