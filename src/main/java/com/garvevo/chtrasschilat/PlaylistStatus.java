package com.garvevo.chtrasschilat;

/**
 * Where Audio154567_PlaylistManager is with the saved playlist; stored by name in its preferences
 * and sent as the STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
