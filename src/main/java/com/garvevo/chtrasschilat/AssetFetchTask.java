/*
 * Reads the tags of the asset the descriptor opens on a background thread with the inherited
 * readTags, then hands them, or null with error set, to the listener through report.
 */
package com.garvevo.chtrasschilat;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

/**
 * Reads the ID3 tags of the asset the descriptor opens.
 */
class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoFetchListener listener;

    AssetFetchTask(TrackInfoFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is read; any others passed are ignored.
            InputStream in = params[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                // Closes the stream even when readTags throws.
                in.close();
            }
        } catch (Exception e) {
            // A failure in opening, reading or closing lands here.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
