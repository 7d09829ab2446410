/*
 * Static hooks for initialising ads, loading a banner into a container, refreshing, and reacting
 * to a finished interstitial; every body is empty and the private constructor blocks instances.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad network is rebuilt here: every call returns at once and the
 * banner container stays empty.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void initialize()
    {
    }

    public static void load(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }

    public static void onInterstitialFinished()
    {
    }
}
