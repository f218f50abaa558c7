package com.garvevo.chtrasschilat;

/**
 * Watches the audio cache for a screen; the screen only drops its reference.
 */
class CacheObserver
{
}
