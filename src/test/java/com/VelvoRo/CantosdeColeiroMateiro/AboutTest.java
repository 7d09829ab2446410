/*
 * Drives the app through AppHost from launch to the About screen. It checks the toolbar title and
 * the version lines shown there, then checks that the Up button finishes the screen.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutOpensFromTheMenuShowsNameVersionAndBuildAndUpClosesIt() {
        AppHost host = new AppHost();
        // Output goes into a buffer that is never read, so this test prints nothing.
        Activity start = host.start(new PrintStream(new ByteArrayOutputStream(), true));
        // The About entry is found by its string, matched by AppHost.tap as a row, a button or an
        // options-menu item.
        host.tap(start.getString(R.string.about));

        AndromoAboutActivity about = (AndromoAboutActivity) host.current();
        Toolbar toolbar = (Toolbar) about.findViewById(R.id.toolbar);
        assertEquals("About " + about.getString(R.string.app_name), toolbar.getTitle().toString());
        // 1.0 is the manifest's versionName.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.0.8/428", ((TextView) about.findViewById(R.id.build_version)).getText().toString());

        // android.R.id.home is the menu item id that a toolbar's Up button sends.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
