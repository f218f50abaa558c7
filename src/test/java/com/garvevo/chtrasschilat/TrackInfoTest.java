package com.garvevo.chtrasschilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The order matches the expected values passed to assertTrackInfo.
     */
    private static final int[] VIEWS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    private HttpServer server;
    private int requests;
    private byte[] body;
    private Audio154567 screen;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the body at the path on the shipped remote tracks' local address. */
    private void serve(String path) throws IOException {
        // The fixed port matches the localhost:8000 URLs of the shipped tracks; backlog 0 lets the
        // system choose, and creation fails if another server still holds the port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext(path, exchange -> {
            // The handler reads body at request time, so changing body needs no restart.
            requests++;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Picks Track info from the row's context menu, checks the progress dialog and then the info
     * dialog: title, artist, album, year, status block, description (null for a hidden one).
     */
    private void assertTrackInfo(int row, String... expected) {
        if (screen == null) {
            Host.bindServices();
            screen = Robolectric.buildActivity(Audio154567.class).setup().get();
            Host.run();
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getItemAtPosition(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : VIEWS) {
            TextView view = info.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        assertEquals(Arrays.asList(expected), shown);
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // one: drop it so that the next request's dialog is prepared.
        screen.removeDialog(2);
    }

    @Test
    public void assetTrackShowsItsTags() {
        assertTrackInfo(0, "Tone A", "Test Artist", "Test Album", "2017", null, "A short tone shipped with the app.");
    }

    @Test
    public void remoteTrackShowsTheDownloadedFilesTags() throws IOException {
        // The remote response is tone_b.mp3 from the assets, so the dialog shows that file's tags.
        body = Files.readAllBytes(Paths.get("src/main/assets/tone_b.mp3"));
        serve("/remote.mp3");
        assertTrackInfo(2, "Tone B", "Second Artist", "Second Album", "2018", null, "An MP3 file on the local server.");
    }

    @Test
    public void liveStreamShowsItsStatusUntilTheServerFails() throws IOException {
        // Judged by the expected text, the comma fields map to listeners 5, status 1 as Online,
        // peak 9, max 100, unique 4 and bitrate 128, and the rest, commas kept, is the song
        // appended to the title.
        body = "<html><body>5,1,9,100,4,128,Song, Title</body></html>".getBytes();
        serve("/7.html");
        assertTrackInfo(3, "Live Radio\n\nSong, Title", null, null, null,
                "Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream on the local server.");
        // With the server down the status block is hidden; after a restart it stays hidden and no
        // second request is made, so requests is still 1.
        server.stop(0);
        assertTrackInfo(3, "Live Radio", null, null, null, null, "A live stream on the local server.");
        serve("/7.html");
        assertTrackInfo(3, "Live Radio", null, null, null, null, "A live stream on the local server.");
        assertEquals(1, requests);
    }

    @Test
    public void statusPageWithStatusZeroOrTooFewFields() throws IOException {
        // Status 0 shows Offline, and an empty song leaves the title alone.
        body = "<html><body>3,0,7,50,2,64,</body></html>".getBytes();
        serve("/7.html");
        assertTrackInfo(3, "Live Radio", null, null, null,
                "Offline\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 64 kbps", "A live stream on the local server.");
        // Only four fields hide the status block, though the server was asked again, so requests
        // reaches 2.
        body = "<html><body>3,1,7,50</body></html>".getBytes();
        assertTrackInfo(3, "Live Radio", null, null, null, null, "A live stream on the local server.");
        assertEquals(2, requests);
    }
}
