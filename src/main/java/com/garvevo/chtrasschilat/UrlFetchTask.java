/*
 * Downloads the URL's body on a background thread and passes the stream to readTags. The tags, or
 * the stored exception, then reach the listener through report on the main thread.
 */
package com.garvevo.chtrasschilat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file at the URL and reads its ID3 tags.
 */
class UrlFetchTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoFetchListener listener;

    UrlFetchTask(TrackInfoFetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any status other than 200 becomes an error, and the message carries both the code
            // and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + params[0]);
            }
            InputStream in = connection.getInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            // The connection is still null if creating the URL or opening the connection throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
