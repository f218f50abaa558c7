/*
 * Unit tests of Playlist navigation without Android: list() builds a playlist whose titles and
 * descriptions are the file names. step() moves forward with AUTOMATIC or backward and checks both
 * the returned flag and the index.
 */
package com.garvevo.chtrasschilat;

import static com.garvevo.chtrasschilat.Playlist.Advance.*;
import static com.garvevo.chtrasschilat.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PlaylistTest {
    Playlist p = list("p", "c", "a", "b", "c");

    static Playlist list(String path, String cls, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistExpander(path, cls).expand(files, files, files, types).build();
    }

    void step(boolean next, boolean moved, int index) {
        assertEquals(moved, next ? p.next(AUTOMATIC) : p.previous());
        assertEquals(index, p.getCurrentIndex());
    }

    @Test
    public void sequentialEndsAndRepeatModes() {
        // A fresh three-item playlist steps back to index 2; AUTOMATIC next from the end with
        // repeat off returns false.
        step(false, true, 2);
        step(true, false, 2);
        p.repeatMode = ONE_TRACK;
        step(true, true, 2);
        // MANUAL next ignores ONE_TRACK and wraps from 2 to 0.
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(2);
        p.setCurrentIndex(3);
        step(true, true, 0);
        p.repeatMode = OFF;
        step(true, true, 1);
        Playlist empty = list("p", "c");
        assertFalse(empty.next(MANUAL) || empty.previous());
    }

    @Test
    public void shuffleWalksShuffleOrder() {
        assertEquals(0, (int) p.shuffleOrder.get(0));
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Order 1, 2, 0 puts index 0 last, so AUTOMATIC next stops there, MANUAL next wraps to 1,
        // and under ALL_TRACKS next later wraps from 0 to 1.
        p.shuffleOrder = Arrays.asList(1, 2, 0);
        step(true, false, 0);
        assertTrue(p.next(MANUAL));
        assertEquals(1, p.getCurrentIndex());
        step(true, true, 2);
        step(false, true, 1);
        step(false, true, 0);
        p.repeatMode = ALL_TRACKS;
        step(true, true, 1);
    }

    @Test
    public void isSameAsComparesPathAndClass() {
        // Only path and class matter: an empty list with the same pair counts as the same.
        assertTrue(p.isSameAs(list("p", "c")));
        assertFalse(p.isSameAs(list("q", "c")));
        assertFalse(p.isSameAs(list("p", "d")));
        assertFalse(p.isSameAs(null));
    }
}
