/*
 * Robolectric tests exercise the audio cache service against a local HTTP server. They cover
 * downloading, refusing HTML and offline requests, deleting, saving and reloading the cache index,
 * the player screen's context-menu download, cancel and delete, and the receivers' filtering.
 * Started services are handed on through Host, and broadcasts are checked through the shadow
 * application's record. The server sends four body bytes, then waits on a latch, so a test can
 * hold a download mid-way.
 */
package com.garvevo.chtrasschilat;

import static com.garvevo.chtrasschilat.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body for every path; cached files are compared with it byte for byte.
     */
    static final byte[] MP3 = "ID3 bytes of a short tone".getBytes();
    final Application app = RuntimeEnvironment.getApplication();

    /** Serves MP3 as audio/mpeg (text/html for *.html); the body's end waits for the gate. */
    static HttpServer serve(int port, CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // Length 0 makes the exchange chunked, so the client sees the body end only when the
            // stream closes.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(MP3, 0, 4);
                out.flush();
                // Waits at most five seconds; a latch whose count is already zero passes at once.
                gate.await(5, TimeUnit.SECONDS);
                out.write(MP3, 4, MP3.length - 4);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    /**
     * Host.run then delivers this intent and whatever it starts in turn, so checks can follow
     * directly.
     */
    void start(String action, String uri, String file) {
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri)
                .putExtra("com.garvevo.chtrasschilat.extra.FILENAME", file));
        Host.run();
    }

    List<String> sent() {
        // Actions of every broadcast sent so far in the test, in the order sent.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    Intent last(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Keeps only intents with the given action and returns the newest; it throws when none was
        // sent.
        all.removeIf(i -> !action.equals(i.getAction()));
        return all.get(all.size() - 1);
    }

    @Test
    public void downloadCachesAudioAndRefusesHtmlAndOffline() throws Exception {
        // A zero-count latch lets the server send whole bodies without pausing.
        HttpServer server = serve(0, new CountDownLatch(0));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AudioCacheService cache = Host.service(AudioCacheService.class);
            List<CacheItem.Status> seen = new ArrayList<>();
            // Records every status change the cache reports, for any URL, in order.
            cache.setListener((uri, status) -> seen.add(status));
            start("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD", base + "/a.mp3", null);
            // One DOWNLOAD intent moves the item through QUEUED, DOWNLOADING and DOWNLOADED before
            // start returns.
            assertEquals(List.of(QUEUED, DOWNLOADING, DOWNLOADED), seen);
            File file = new File(cache.getFilePath(base + "/a.mp3"));
            // Cached files go in the audio folder under the app's cache directory.
            assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
            assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
            assertTrue(sent().containsAll(List.of("com.garvevo.chtrasschilat.AudioCache.broadcast.DOWNLOADING",
                    "com.garvevo.chtrasschilat.AudioCache.broadcast.DOWNLOADED")));

            // A second request for a cached URL downloads nothing and answers with
            // ALREADY_IN_CACHE, carrying the file's path.
            start("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD", base + "/a.mp3", null);
            assertEquals(file.getPath(), last("com.garvevo.chtrasschilat.AudioCache.broadcast.ALREADY_IN_CACHE")
                    .getStringExtra("com.garvevo.chtrasschilat.extra.TO_PATH"));

            // The server labels .html paths text/html, and the cache ends such a download in ERROR
            // with no file left.
            start("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD", base + "/p.html", null);
            assertEquals(ERROR, cache.getStatus(base + "/p.html"));
            assertFalse(new File(cache.getFilePath(base + "/p.html")).exists());

            // With no active network, download returns false, leaves the status NONE and starts no
            // service.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(cache.download(base + "/b.mp3", false, false));
            assertEquals(NONE, cache.getStatus(base + "/b.mp3"));
            assertNull(shadowOf(app).peekNextStartedService());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesCachedFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String url = "http://127.0.0.1/d.mp3";
        // The file is written where generatePath puts it and registered as downloaded by hand, so
        // this test needs no server.
        File file = new File(cache.generatePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), MP3);
        cache.setFilePath(url, file.getPath());
        cache.setDownloaded(url, true);
        start("com.garvevo.chtrasschilat.AudioCache.action.DELETE", url, null);
        // Polled, since the deletion may finish after start returns.
        Host.waitFor(() -> !cache.isCached(url));
        assertFalse(file.exists());
        // After deletion the item stays known, with status READY rather than NONE.
        assertEquals(READY, cache.getStatus(url));
        assertEquals(url, last("com.garvevo.chtrasschilat.AudioCache.broadcast.DELETED")
                .getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI"));

        Files.write(file.toPath(), MP3);
        cache.setDownloaded(url, true);
        // The second copy goes through deleteCachedFile called directly.
        assertTrue(cache.deleteCachedFile(url));
        // Destroying the service right after the call must still let the deletion finish and
        // broadcast, so two DELETED actions are awaited in all.
        cache.onDestroy();
        Host.waitFor(() -> !file.exists() && sent().stream().filter(a -> a.endsWith("DELETED")).count() == 2);
    }

    @Test
    public void savedCacheLoadsIntoNewServiceInstance() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String url = "http://127.0.0.1/s.mp3";
        // Status, progress, downloaded flag and path are set so that each can be checked after the
        // reload.
        cache.setItemStatusWithProgress(url, 40, DOWNLOADED);
        cache.setDownloaded(url, true);
        cache.setFilePath(url, "/cache/s.mp3");
        // SAVE_CACHE writes the index to t.dat. A freshly built instance then loads it through a
        // direct onStartCommand call.
        start("com.garvevo.chtrasschilat.AudioCache.action.SAVE_CACHE", null, "t.dat");
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent("com.garvevo.chtrasschilat.AudioCache.action.LOAD_CACHE")
                .putExtra("com.garvevo.chtrasschilat.extra.FILENAME", "t.dat"), 0, 1);
        // Runs what LOAD_CACHE started before the item is read.
        Host.run();
        CacheItem item = fresh.getItem(url);
        assertEquals("t.dat", fresh.currentFileName);
        assertEquals(List.of(DOWNLOADED, true, "/cache/s.mp3", 40), List.of(item.status, item.downloaded, item.filePath, item.progress));
    }

    /**
     * Selects a context menu item with the given group id; the player screen decides which action
     * each group stands for.
     */
    void menu(Audio154567 activity, int group) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void screenBindsCacheAndDownloadsCancelsDeletesRemoteTrack() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Fixed port 8000, because the screen's remote track URL points at localhost:8000. The
        // closed gate holds the body open so the download can be cancelled mid-way.
        HttpServer server = serve(8000, gate);
        try {
            Host.bindServices();
            Audio154567 activity = Robolectric.buildActivity(Audio154567.class).setup().get();
            Host.run();
            AudioCacheService cache = Host.service(AudioCacheService.class);
            // The screen's bound cache is the instance Host created, and its index file is named
            // after the screen's class.
            assertSame(cache, ReflectionHelpers.getField(activity, "audioCacheService"));
            assertEquals("Audio154567_cache.dat", cache.currentFileName);
            String url = "http://localhost:8000/remote.mp3";

            // Group 12 records a FileDownloader intent. That intent is handled on its own thread
            // so the download can block on the gate while the test goes on.
            menu(activity, 12);
            Intent download = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            Thread thread = new Thread(() -> downloader.onHandleIntent(download));
            thread.start();
            Host.waitFor(() -> cache.getStatus(url) == DOWNLOADING);
            // Group 13 records a cancel intent. It is given to the live downloader's
            // onStartCommand before the gate releases the rest of the body.
            menu(activity, 13);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            gate.countDown();
            // The cancel leaves status CANCELLED and removes the partial file.
            Host.waitFor(() -> cache.getStatus(url) == CANCELLED);
            thread.join();
            assertFalse(new File(cache.getFilePath(url)).exists());

            // Group 11 downloads again through Host, and with the gate open the whole body
            // arrives; its DOWNLOADED broadcast carries AUTOPLAY true.
            menu(activity, 11);
            Host.run();
            assertEquals(DOWNLOADED, cache.getStatus(url));
            assertTrue(last("com.garvevo.chtrasschilat.AudioCache.broadcast.DOWNLOADED")
                    .getBooleanExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", false));
            assertTrue(new File(cache.getFilePath(url)).exists());

            // Group 19 deletes the cached track, which returns its status to READY and removes the
            // file.
            menu(activity, 19);
            Host.waitFor(() -> cache.getStatus(url) == READY);
            assertFalse(new File(cache.getFilePath(url)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void receiversDropOtherUrlsAndSavesAndLoadPendingFileAfterSave() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String url = "http://127.0.0.1/n.mp3";
        // A downloader broadcast for a URL the cache never queued changes neither status nor
        // cached state.
        app.sendBroadcast(new Intent("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", url));
        Host.idle();
        assertEquals(NONE, cache.getStatus(url));
        assertFalse(cache.isCached(url));

        // A load queued behind a save waits for the SAVED broadcast naming that save's own file.
        cache.pendingLoadFileName = "next.dat";
        cache.startSave("a.dat");
        // A SAVED broadcast for another file name is ignored: the cache sends no SAVED of its own,
        // and the pending load stays.
        app.sendBroadcast(new Intent("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.garvevo.chtrasschilat.extra.FILENAME", "other.dat"));
        Host.idle();
        assertFalse(sent().contains("com.garvevo.chtrasschilat.AudioCache.broadcast.SAVED"));
        assertEquals("next.dat", cache.pendingLoadFileName);
        // Running the save that startSave began finishes it. Only then does the pending load
        // become current, and pendingLoadFileName is cleared to an empty string.
        Host.run();
        assertTrue(sent().contains("com.garvevo.chtrasschilat.AudioCache.broadcast.SAVED"));
        assertEquals("next.dat", cache.currentFileName);
        assertEquals("", cache.pendingLoadFileName);
    }
}
