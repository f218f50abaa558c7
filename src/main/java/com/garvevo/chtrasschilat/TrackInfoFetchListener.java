/*
 * Receives a track's tag values, or the error that stopped reading them.
 */
package com.garvevo.chtrasschilat;

interface TrackInfoFetchListener {
    void onTrackInfoAvailable(String title, String album, String artist, String year);

    void onTrackInfoError(Throwable error);
}
