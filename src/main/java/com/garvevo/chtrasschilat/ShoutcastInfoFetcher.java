package com.garvevo.chtrasschilat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html on the stream's host and port) and parses it. The
 * page body holds current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, comma-separated; the title may hold commas itself. Errors carry the
 * page text and a code: -1 a page that can't be parsed, -2 a failed connection, -3 too few fields.
 */
class ShoutcastInfoFetcher {
    interface Listener {
        void onInfoReceived(ShoutcastInfo info);

        void onError(String text, int code);
    }

    private final Listener listener;

    ShoutcastInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * Blocks until the page is read; run it off the main thread.
     */
    void fetch(String streamUrl) {
        String text;
        try {
            URL url = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends its status page, not the stream, to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError("HTTP " + connection.getResponseCode(), -2);
                    return;
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    TrackInfoTask.copy(in, out);
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(e.toString(), -2);
            return;
        }
        parse(text);
    }

    void parse(String text) {
        String body = text;
        String lower = text.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            body = end >= 0 ? text.substring(start, end) : text.substring(start);
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            listener.onError(text, -3);
            return;
        }
        ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            listener.onError(text, -1);
            return;
        }
        listener.onInfoReceived(info);
    }
}
