/*
 * Tests MetadataTask and AssetInfoTask, which deliver results to a receiver or listener.
 * MetadataTask is given a stream address and fetches a status page from a local HTTP server.
 * AssetInfoTask reads tags through Robolectric's shadow MediaMetadataRetriever. Each test runs a
 * task, waits for it with finish, and then checks what the callback captured.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Set only by startServer. stopServer stops it after each test, so the port is freed even when
     * an assertion fails.
     */
    private HttpServer server;
    /**
     * The handler reads code and page on every request, so a test can change them between runs
     * against the same server.
     */
    private int code;
    private String page;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Port 0 lets the OS pick a free port. Only /7.html is served but the returned address ends in
     * /;stream.mp3, so the task must derive the page address from the stream address.
     */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * get waits up to 10 seconds for the background work and throws on timeout. Idling the main
     * looper then runs the queued main-thread result delivery, so callbacks have fired before the
     * assertions.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheServersStatusPage() throws Exception {
        String url = startServer();
        code = 200;
        // The body holds six numbers and then a title. The title itself contains a comma and an
        // HTML entity, so the test expects everything after the sixth comma to be kept and the
        // entity to be decoded.
        page = "<html><body>12,1,30,100,9,128,Coleiro &amp; Sabi\u00e1, ao vivo</body></html>";
        final DownloadResult[] got = new DownloadResult[1];
        finish(new MetadataTask(result -> got[0] = result).execute(url));

        DownloadResult r = got[0];
        // The field order follows the number order in the page: current listeners, status, peak,
        // max, unique, bitrate.
        assertArrayEquals(new int[] {12, 1, 30, 100, 9, 128},
                new int[] {r.currentListeners, r.status, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate});
        assertEquals("Coleiro & Sabi\u00e1, ao vivo", r.getStreamTitle());
    }

    @Test
    public void metadataTaskReportsTheStreamUrlWhenThePageFails() throws Exception {
        String url = startServer();
        final String[] failed = new String[1];
        MetadataTask.ContentReceiver receiver = new MetadataTask.ContentReceiver() {
            @Override public void onReceiveContent(DownloadResult result) { failed[0] = "content"; }
            @Override public void failure(String badUrl) { failed[0] = badUrl; }
        };

        // Both failure cases expect failure to receive the original stream address, not the
        // derived page address.
        code = 500;
        page = "";
        finish(new MetadataTask(receiver).execute(url));
        assertEquals(url, failed[0]);

        failed[0] = null;
        code = 200;
        // A 200 reply whose body is not a status line must also fail rather than yield content.
        page = "<html><body>Not a status line</body></html>";
        finish(new MetadataTask(receiver).execute(url));
        assertEquals(url, failed[0]);
    }

    /**
     * The 64 zero bytes are never parsed. The shadow retriever answers from metadata registered
     * for the matching data source.
     */
    private static AssetFileDescriptor openAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    /**
     * Builds the shadow's lookup key from the descriptor, offset and length. Registered tags and
     * exceptions apply only when AssetInfoTask opens the asset with the same three values.
     */
    private static DataSource sourceOf(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void assetInfoTaskPassesTheAssetsTagsToItsListener() throws Exception {
        AssetFileDescriptor afd = openAsset();
        DataSource source = sourceOf(afd);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Canto");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coleiro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Aves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        final String[] tags = new String[4];
        finish(new AssetInfoTask((title, artist, album, year) -> {
            tags[0] = title; tags[1] = artist; tags[2] = album; tags[3] = year;
        }).execute(afd));

        assertArrayEquals(new String[] {"Canto", "Coleiro", "Aves", "2017"}, tags);
    }

    /**
     * got[0] holds the delivered result and got[1] marks a failure, so each case can check that
     * only one callback ran.
     */
    @Test
    public void assetInfoTaskGivesAReceiverTheEmptyResultOrFailure() throws Exception {
        final Object[] got = new Object[2];
        DownloadReceiver receiver = new DownloadReceiver() {
            @Override public void onReceiveDownload(DownloadResult result) { got[0] = result; }
            @Override public void failure(String url) { got[1] = "failure"; }
        };
        // Nothing is registered for this asset, and assertSame expects the shared
        // DownloadResult.empty() instance, not an equal copy.
        finish(new AssetInfoTask(receiver).execute(openAsset()));
        assertSame(DownloadResult.empty(), got[0]);
        assertNull(got[1]);

        got[0] = null;
        AssetFileDescriptor unreadable = openAsset();
        // The shadow throws for this source only. The task must turn that into failure and deliver
        // no result.
        ShadowMediaMetadataRetriever.addException(sourceOf(unreadable), new IllegalArgumentException());
        finish(new AssetInfoTask(receiver).execute(unreadable));
        assertNull(got[0]);
        assertEquals("failure", got[1]);
    }
}
