/*
 * Callback that receives the result of a track metadata load.
 */
package com.garvevo.chtrasschilat;

interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
