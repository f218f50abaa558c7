/*
 * Drives the audio screen in Robolectric and checks the bound AudioService's state together with
 * what the screen shows. open() makes every media source report a 1500 ms duration through
 * ShadowMediaPlayer, binds services, sets up the activity and then takes the service from Host, so
 * each test starts from the same playlist. Each click or row tap is followed by Host.run before
 * asserting. Timed effects such as elapsed time and track completion are reached by advancing the
 * main looper with idle.
 */
package com.garvevo.chtrasschilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio154567 a;
    private AudioService s;

    @Before
    public void open() {
        // MediaInfo(1500, 0) is a 1500 ms duration with no preparation delay; the screen shows
        // that total as 0:01, so the half second is not rounded up.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Host.bindServices();
        a = Robolectric.buildActivity(Audio154567.class).setup().get();
        Host.run();
        s = Host.service(AudioService.class);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    /**
     * RecyclerView only has a view holder for positions that are laid out, so the row is scrolled
     * into view and the looper idled before the holder is looked up.
     */
    private View row(int i) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        rv.scrollToPosition(i);
        idle(10);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private void tapRow(int i) {
        row(i).performClick();
        Host.run();
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A track counts as current only if the service reports its title and the adapter draws that
     * row's title in bold.
     */
    private void assertTrack(String title, int row) {
        assertEquals(title, s.getCurrentItem().title);
        assertEquals(Typeface.BOLD, ((TextView) row(row).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void playPauseResumeStop() {
        click(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, the elapsed-time view changes its visibility within 500 ms of looper time.
        idle(500);
        assertNotEquals(shown, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        // After resuming, 1000 ms of looper time moves the elapsed time to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Stop is reached through the options menu rather than a button, and it resets both the
        // elapsed time and the seek bar to zero.
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousWrapWithRepeatAll() {
        // Two presses move repeat from off through one track to all tracks, the same cycle
        // PlayerScreenTest checks through its toasts.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.play);
        click(R.id.next);
        assertTrack("Tone B", 1);
        // From Tone B at row 1, the first previous reaches row 0 and the second wraps to the last
        // row, 3.
        click(R.id.prev);
        click(R.id.prev);
        assertTrack("Live Radio", 3);
        click(R.id.next);
        assertTrack("Tone A", 0);
        assertEquals(AudioService.State.Playing, s.getState());
    }

    @Test
    public void rowTapPlaysAndSeekBarSeeks() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrack("Tone B", 1);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 1200 ms
        // then becomes the service position and shows as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        Host.idle();
        assertEquals(1200, s.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void unplayableSourceShowsError() {
        // Only the live stream URL gets no media info, so it cannot be prepared, while the other
        // sources keep their 1500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource("http://localhost:8000/live")) ? null : new ShadowMediaPlayer.MediaInfo(1500, 0));
        tapRow(3);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    @Test
    public void completionFollowsRepeatMode() {
        tapRow(3);
        // 2000 ms outlasts the 1500 ms track, so the last row completes: with repeat off the
        // player stops, with one track it replays Live Radio, and with all tracks it wraps to Tone
        // A.
        idle(2000);
        assertEquals(AudioService.State.Stopped, s.getState());
        click(R.id.indicator_repeat);
        tapRow(3);
        idle(2000);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Live Radio", s.getCurrentItem().title);
        click(R.id.indicator_repeat);
        tapRow(3);
        idle(2000);
        assertEquals("Tone A", s.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, s.getState());
    }
}
