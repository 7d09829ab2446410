/*
 * Checks how the store row is handled when tapped through AppHost. The host prints the address of
 * every intent it opens. The test expects a market: details address first. Once Robolectric is
 * told to resolve activities and only a browser can handle the web address, the test expects a
 * fallback to the Play web details page for the same package.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    @Test
    public void storeRowOpensTheMarketAndThePlayWebAddressWhenNothingHandlesMarket() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppHost host = new AppHost();
        Activity start = host.start(new PrintStream(printed, true));
        String storeRow = start.getString(R.string.Market132092_title);

        // At this point no activity check is enabled, so the market intent counts as opened and
        // its address is printed.
        host.tap(storeRow);
        assertTrue(printed.toString(), printed.toString().contains(
                "opens market://details?id=com.VelvoRo.CantosdeColeiroMateiro\n"));

        // Only a browser is installed: market: finds no app.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.VelvoRo.CantosdeColeiroMateiro"));
        // The resolve entry's package and activity names only need to exist so the PackageManager
        // shadow can match the web intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, starting an intent that nothing resolves fails. Here that is
        // the market: intent, which is what should drive the web fallback.
        shadowOf(start.getApplication()).checkActivities(true);

        // Clearing the buffer keeps the first tap's market line from satisfying the second
        // assertion.
        printed.reset();
        host.tap(storeRow);
        assertTrue(printed.toString(), printed.toString().contains("opens " + web.toUri(0) + "\n"));
    }
}
