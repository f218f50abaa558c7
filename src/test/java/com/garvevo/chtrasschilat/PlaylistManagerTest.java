/*
 * Runs Audio154567_PlaylistManager as an IntentService and judges each intent by the manager's
 * broadcasts plus the status it stores. Each intent carries an action name after a fixed prefix
 * and extras under X, and Robolectric's IntentServiceController handles it. The current playlist
 * is static state shared with the manager, so tests set it before SAVE and EXPAND and read it
 * after LOAD. Round trips must keep items, shuffle order and both modes. The screen itself must
 * load, expand and save its playlist across being recreated.
 */
package com.garvevo.chtrasschilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.garvevo.chtrasschilat.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action, String file) {
        return new Intent("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action." + action, null, app,
                Audio154567_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    /** The manager's broadcasts since the last call, and its status. */
    private String sent() {
        String s = "";
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            // Only the manager's broadcasts count, each cut to the text after its last dot, so an
            // action ending in .PLAYLIST_SAVED becomes PLAYLIST_SAVED; clearing afterwards limits
            // the next call to new broadcasts.
            s += b.getAction().contains("PlaylistManager") ? b.getAction().replaceAll(".*\\.", "") + " " : "";
        }
        shadowOf(app).clearBroadcastIntents();
        return s + Audio154567_PlaylistManager.readStatus(app);
    }

    /** Runs the intent after the intents given to onStartCommand. */
    private String handle(Intent intent, Intent... first) {
        // create() must come first so onStartCommand has a service; handleIntent then runs the
        // built intent after those, and destroy ends the service.
        IntentServiceController<Audio154567_PlaylistManager> c =
                Robolectric.buildIntentService(Audio154567_PlaylistManager.class, intent).create();
        for (Intent f : first) {
            c.get().onStartCommand(f, 0, 1);
        }
        c.handleIntent().destroy();
        return sent();
    }

    private Intent expand() {
        // The current playlist is an empty one with the same path and class; the intent names the
        // four resource arrays to expand and asks for a save afterwards.
        Audio154567_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio154567/p", "A").build());
        return intent("EXPAND", "e.json").putExtra(X + "FILES_RES_ID", R.array.Audio154567_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio154567_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio154567_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio154567_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void managerSavesLoadsAndExpands() {
        Resources r = app.getResources();
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio154567/p", "A");
        // Non-default modes show that SHUFFLE and ALL_TRACKS come back from the file rather than
        // from defaults.
        e.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = e.expand(r.getStringArray(R.array.Audio154567_track_files), r.getStringArray(R.array.Audio154567_track_titles),
                r.getStringArray(R.array.Audio154567_track_descriptions), r.getStringArray(R.array.Audio154567_track_types)).build();
        Audio154567_PlaylistManager.setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED SAVED", handle(intent("SAVE", "p.json")));
        // Clearing the current playlist makes LOAD take everything from p.json.
        Audio154567_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", handle(intent("LOAD", "p.json")));
        Playlist q = Audio154567_PlaylistManager.getCurrentPlaylist();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, q.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(q.isSameAs(p));

        // Expanding the same arrays yields the same items as p, and saving writes e.json to the
        // files directory.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", handle(expand()));
        assertEquals(p.items, Audio154567_PlaylistManager.getCurrentPlaylist().items);
        assertTrue(new File(app.getFilesDir(), "e.json").exists());
    }

    @Test
    public void loadBranchesAndCancel() throws InterruptedException {
        Audio154567_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio154567/p", "A").build());
        handle(intent("SAVE", "old.json"));
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so LOAD reports
        // STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "none.json")));
        // An empty file name yields ERROR with ERROR_LOADING, while a missing file gives
        // NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD", "")));
        // CANCEL reaches onStartCommand while the EXPAND is queued, before its expander starts.
        assertEquals("ERROR CANCELLED_EXPANDING", handle(expand(), intent("CANCEL", null)));
    }

    @Test
    public void screenKeepsItsPlaylist() throws Exception {
        Host.bindServices();
        ActivityController<Audio154567> first = Robolectric.buildActivity(Audio154567.class).setup();
        Host.run();
        // With no saved file, the first screen fails to load, expands its arrays and saves to
        // Audio154567_playlist.json.
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", sent());
        RecyclerView list = first.get().findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        File file = new File(app.getFilesDir(), "Audio154567_playlist.json");
        assertTrue(file.exists());

        Menu menu = ((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu();
        // Refresh puts an action view on its menu item while the expansion runs and removes it
        // once Host.run finishes it.
        first.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        Host.run();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", sent());

        first.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        // Changing modes and destroying the screen saves again, and the file then holds
        // ALL_TRACKS.
        first.pause().stop().destroy();
        Host.run();
        assertEquals("PLAYLIST_SAVED SAVED", sent());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("\"ALL_TRACKS\""));

        list = Robolectric.buildActivity(Audio154567.class).setup().get().findViewById(R.id.recycler);
        Host.run();
        // The second screen loads the saved file and saves it again; its adapter's playlist
        // matches the first one in items, shuffle order and modes.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED SAVED", sent());
        Playlist loaded = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals(shown.items, loaded.items);
        assertEquals(shown.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }
}
