/*
 * Runs a SHOUTcast status fetch on a background thread and reports one outcome to the listener on
 * the main thread. The fetcher's callbacks store their result in fields, and onPostExecute then
 * reads those fields.
 */
package com.garvevo.chtrasschilat;

import java.io.IOException;

/**
 * Fetches the SHOUTcast status of a live stream.
 */
class StreamMetadataTask extends TrackInfoTask<String, ShoutcastInfo> implements ShoutcastInfoFetcher.Listener {
    private final ShoutcastInfoListener listener;
    private ShoutcastInfo info;

    StreamMetadataTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // The returned value is whatever onInfoReceived stored by the time fetch returns, and it
        // stays null if that callback was not made.
        new ShoutcastInfoFetcher(this).fetch(params[0]);
        return info;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        this.info = info;
    }

    @Override
    public void onError(String text, int code) {
        error = new IOException("SHOUTcast status error " + code + ": " + text);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Null info takes the error path, and the error passed on is itself null when onError was
        // never called either.
        if (info != null) {
            listener.onShoutcastInfoLoaded(info);
        } else {
            listener.onShoutcastInfoError(error);
        }
    }
}
