package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    @Test
    public void storeLinkOpensTheMarketAndThePlayWebAddressWhenNothingHandlesMarket() {
        Activity start = Robolectric.setupActivity(Dashboard000.class);

        new Market132092().runIntent(start);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=com.VelvoRo.CantosdeColeiroMateiro"), opened.getData());

        // Only a browser is installed: market: finds no app.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.VelvoRo.CantosdeColeiroMateiro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(start.getApplication()).checkActivities(true);

        new Market132092().runIntent(start);
        assertEquals(web.getData(), shadowOf(start).getNextStartedActivity().getData());
    }
}
