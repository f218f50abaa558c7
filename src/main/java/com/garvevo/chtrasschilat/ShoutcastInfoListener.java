/*
 * Callback pair receiving either loaded SHOUTcast info or the failure.
 */
package com.garvevo.chtrasschilat;

interface ShoutcastInfoListener {
    void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo);

    void onShoutcastInfoError(Throwable error);
}
