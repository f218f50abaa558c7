package com.garvevo.chtrasschilat;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common base of the track info fetches the player screen keeps in one field and cancels. A task
 * reports its result in onPostExecute, so a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    Throwable error;

    /**
     * Copies the audio to a temporary file and reads its ID3 tags there, ID3v2 before ID3v1.
     * Returns title, album, artist and year; all null when the file has no tag.
     */
    static String[] readTags(InputStream in) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            Mp3File mp3File = new Mp3File(file.getPath());
            ID3v1 tag = null;
            if (mp3File.hasId3v2Tag()) {
                tag = mp3File.getId3v2Tag();
            } else if (mp3File.hasId3v1Tag()) {
                tag = mp3File.getId3v1Tag();
            }
            if (tag == null) {
                return new String[4];
            }
            return new String[] { tag.getTitle(), tag.getAlbum(), tag.getArtist(), tag.getYear() };
        } finally {
            file.delete();
        }
    }

    /** Hands the tags readTags gave to the listener, or the error when there are none. */
    void report(TrackInfoFetchListener listener, String[] tags) {
        if (tags != null) {
            listener.onTrackInfoAvailable(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onTrackInfoError(error);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
