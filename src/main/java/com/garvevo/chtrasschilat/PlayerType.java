package com.garvevo.chtrasschilat;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType {
    STREAM
}
