/*
 * Holds the tag values that a metadata load hands to its listener.
 */
package com.garvevo.chtrasschilat;

class TrackMetadata {
    String artist;
    String album;
    String year;
}
