/*
 * Checks that AppHost launches the app on Dashboard000 and prints that screen as text. The
 * printout must begin with the app-name banner, list every row of the screen's list on its own
 * line indented by two spaces, and name the About menu entry.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest
{
    @Test
    public void appStartsOnTheStartScreenAndTheHostPrintsIt()
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, so all the host printed is in the buffer when it
        // is read.
        Dashboard000 start = (Dashboard000) new AppHost().start(new PrintStream(printed, true));

        String text = printed.toString();
        assertTrue(text, text.startsWith("== " + start.getString(R.string.app_name) + " =="));
        ListView rows = (ListView) start.findViewById(R.id.list);
        // Expected rows come from the live adapter rather than fixed strings, so the check follows
        // whatever the list holds. An empty adapter leaves only the banner and menu checks.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            assertTrue(text, text.contains("  " + rows.getAdapter().getItem(i) + "\n"));
        }
        assertTrue(text, text.contains("menu: " + start.getString(R.string.about)));
    }
}
