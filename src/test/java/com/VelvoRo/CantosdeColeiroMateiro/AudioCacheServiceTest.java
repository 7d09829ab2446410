/*
 * Tests the cache service against a local HTTP server. Each test sends action intents the way a
 * screen would, does the host's part by starting whichever worker service the cache asked for, and
 * waits until the expected broadcasts arrive. A receiver on the app records every AudioCache
 * broadcast as a short event string, in arrival order. Tests check these events either for
 * presence or as a whole list. The server answers every path with the same bytes, typed by suffix.
 * It holds paths starting with /slow open on a latch, so a download can be caught mid-transfer.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.VelvoRo.CantosdeColeiroMateiro.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.VelvoRo.CantosdeColeiroMateiro.";
    /**
     * Body bytes served for every path; the downloaded file must equal them exactly.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds a /slow response after its first chunk until counted down, either by the cancel test
     * or by teardown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back in url(); backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only .html paths get an HTML content type, which the refusal test depends on; every
            // other path is audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 means a chunked body of unknown length, so a /slow reply can stay open
            // after its first write.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
                // Flushes so the client receives the first chunk while the response is still open.
                body.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 seconds, so a response that is never released still ends.
                    release.await(10, TimeUnit.SECONDS);
                    body.write(SONG);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the server thread after its wait is broken.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // what a screen listens for (AudioCache.broadcast.*), recorded in arrival order
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so, for example, DOWNLOADED is stored rather than the
                // full action.
                String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                String status = intent.getStringExtra(P + "extra.STATUS");
                boolean autoPlay = intent.getBooleanExtra(P + "extra.AUTOPLAY", false);
                // A status extra takes precedence and is stored as "status X"; otherwise AUTOPLAY
                // true adds " autoplay"; otherwise the bare action is stored, so DOWNLOADED with
                // autoplay becomes "DOWNLOADED autoplay".
                events.add(status != null ? "status " + status : autoPlay ? action + " autoplay" : action);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created but not started; each send delivers its own start command.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before the server stops with no delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends an intent to the cache service the way a screen does (key FROM_URI or FILENAME). */
    private void send(String action, String key, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Every send sets AUTOPLAY true, which is why the final download event carries the
        // autoplay suffix.
        intent.putExtra(P + "extra." + key, value).putExtra(P + "extra.AUTOPLAY", true);
        cache.withIntent(intent).startCommand(0, 1);
    }

    /** Does the host's part: starts the component the cache service asked for. */
    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Removes the next recorded start and fails if it names another class, so starts must be
        // taken in the order the cache made them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that same intent, so the worker gets the extras the cache put on it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds; idling the main looper each round
        // delivers broadcasts queued there.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists every event seen, so a timeout shows what did arrive.
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void downloadLandsInCacheFolderAndIsBroadcastInOrder() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        startNext(FileDownloader.class);
        awaitEvent("DOWNLOADED autoplay");

        File file = new File(service.getPath(uri));
        // The file lands directly in the cache folder.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).downloaded);
        // Exact order: queued, downloading status, the progress broadcast, downloaded status, then
        // the final autoplay event.
        assertEquals(Arrays.asList("status QUEUED", "status DOWNLOADING", "DOWNLOADING", "status DOWNLOADED", "DOWNLOADED autoplay"), events);
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = url("/error.html");
        send("DOWNLOAD", "FROM_URI", uri);
        startNext(FileDownloader.class);
        awaitEvent("ERROR");

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        // A refused answer leaves no file behind.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // Waiting for DOWNLOADING puts the worker inside the held /slow response before the
        // cancel.
        awaitEvent("DOWNLOADING");

        service.cancelDownload(uri);
        // The cancel asked the host to start the downloader again; that intent goes to the running
        // worker with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releases the held response only after the cancel has reached the worker.
        release.countDown();
        awaitEvent("status CANCELLED");

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String uri = url("/song.mp3");
        // Builds a cached entry by hand, with an empty file and READY status, path and downloaded
        // flag, and no download.
        File file = new File(service.getCachePath(), "song.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setStatus(uri, CacheState.READY);
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);

        // No worker is started for DELETE; the cache service handles it itself.
        send("DELETE", "FROM_URI", uri);
        awaitEvent("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadBringsRecordsBack() throws Exception {
        String uri = url("/song.mp3");
        service.setStatus(uri, CacheState.READY);
        service.setPath(uri, "/somewhere/song.mp3");
        service.setDownloaded(uri, true);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        startNext(AudioCacheSaver.class);
        awaitEvent("SAVED");

        // A new service instance starts with no records, which the next line confirms before
        // loading.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
        assertFalse(service.hasItem(uri));
        // Same file name as the save, so the loader reads what the saver wrote.
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        startNext(AudioCacheLoader.class);
        awaitEvent("LOADED");

        assertTrue(service.isCached(uri));
        // The path is stored text and comes back unchanged.
        assertEquals("/somewhere/song.mp3", service.getPath(uri));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }
}
