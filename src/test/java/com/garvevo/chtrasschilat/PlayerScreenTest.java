/*
 * Checks the player screen's look, its shuffle and repeat controls, sharing and two menu items,
 * without playing anything. open() binds services, sets up the activity and runs Host. click()
 * presses an indicator and checks both its toast and the value stored in the preferences file
 * named after the activity class. menu() rebuilds the toolbar menu so its check marks reflect the
 * current modes, and shared() consumes the next started activity and returns its ACTION_SEND text.
 */
package com.garvevo.chtrasschilat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    Audio154567 a;

    @Before
    public void open() {
        Host.bindServices();
        a = Robolectric.buildActivity(Audio154567.class).setup().get();
        Host.run();
    }

    Menu menu() {
        // Invalidating and idling makes the toolbar rebuild the menu, so checked states come from
        // the latest modes rather than from an earlier build.
        a.invalidateOptionsMenu();
        Host.idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    void click(int id, String toast, String key, String mode) {
        a.findViewById(id).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Mode 0 is MODE_PRIVATE; the null default makes a missing key fail the comparison.
        assertEquals(mode, a.getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", 0).getString(key, null));
    }

    String shared() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next share.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        return i.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opens() {
        assertEquals("Audio", a.getSupportActionBar().getTitle());
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        // The controls panel must take the toolbar's background colour, with white text and icons
        // tinted by SRC_IN; the repeat indicator starts as white at alpha 0xB3, about 70 percent
        // opaque.
        int bar = ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(bar, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertNotEquals(Color.WHITE, bar);
    }

    @Test
    public void shuffleAndRepeat() {
        // Shuffle toggles between SHUFFLE and SEQUENTIAL, and repeat cycles from off through
        // ONE_TRACK and ALL_TRACKS back to OFF, with each step stored at once.
        click(R.id.indicator_shuffle, "Shuffle is on", "PLAYLIST_MODE", "SHUFFLE");
        click(R.id.indicator_shuffle, "Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL");
        click(R.id.indicator_repeat, "Repeating the current track", "REPEAT_MODE", "ONE_TRACK");
        click(R.id.indicator_repeat, "Repeating all tracks", "REPEAT_MODE", "ALL_TRACKS");
        click(R.id.indicator_repeat, "Repeat is off", "REPEAT_MODE", "OFF");
        Menu m = menu();
        assertTrue(m.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(m.findItem(R.id.repeat_mode_off).isChecked());
        // Menu actions set the same modes as the indicators, and the stored preference follows
        // them too.
        m.performIdentifierAction(R.id.shuffle_mode_on, 0);
        m.performIdentifierAction(R.id.repeat_mode_all, 0);
        m = menu();
        assertTrue(m.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void share() {
        // The first item is edited through the adapter's playlist, so the share text shows the
        // title followed by artist and year in parentheses.
        AudioItem tone = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0);
        tone.artist = "Test Artist";
        tone.year = "2017";
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone A (Test Artist, 2017)", shared());
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        // The last entry of a long-pressed row's context menu shares that row; a track without
        // artist or year is shared as title and URL.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
        assertEquals("Listening to Remote Tone http://localhost:8000/remote.mp3", shared());
    }

    @Test
    public void gotoCurrentTrackAndAbout() {
        Menu m = menu();
        // With nothing played yet there is no current track, so only a toast appears.
        m.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        m.performIdentifierAction(R.id.about, 0);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
