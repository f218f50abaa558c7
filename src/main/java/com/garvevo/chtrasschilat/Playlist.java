package com.garvevo.chtrasschilat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (currentIndex) and shuffle and repeat modes. A PlaylistExpander
 * builds it from the four track arrays; a PlaylistFile keeps it as JSON in an app file. path and
 * className tell whose playlist it is (see isSameAs).
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Expansion { AUTOMATIC }

    /** MANUAL: the user asks for another track. AUTOMATIC: the current track has completed. */
    public enum Advance { MANUAL, AUTOMATIC }

    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A permutation of the item indices, walked by next and previous in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    public String playlistId, resourceName, fileSource, titleSource, descriptionSource, trackTypeSource;
    /** folder is where asset items are, relative to the assets root ("" for the root). */
    public String folder, path, className;
    public Expansion expansion;
    public long lastModified;
    /** -1 when there is no item. */
    public int currentIndex = -1;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /** Rebuilds the playlist that file has loaded; a malformed file throws IOException. */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            playlistId = text(json, "playlistId");
            resourceName = text(json, "resourceName");
            fileSource = text(json, "fileSource");
            titleSource = text(json, "titleSource");
            descriptionSource = text(json, "descriptionSource");
            trackTypeSource = text(json, "trackTypeSource");
            folder = text(json, "folder");
            path = text(json, "path");
            className = text(json, "className");
            String name = text(json, "expansion");
            expansion = name != null ? Expansion.valueOf(name) : null;
            playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.file = text(o, "url");
                builder.title = text(o, "title");
                builder.description = text(o, "description");
                name = text(o, "type");
                builder.type = name != null ? AudioItem.Type.valueOf(name) : null;
                AudioItem item = builder.build();
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            array = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.getInt(i));
            }
            currentIndex = json.getInt("currentIndex");
            lastModified = file.lastModified;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String name(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /** Whether the playlist is kept in a file by Audio154567_PlaylistManager (an app setting). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Nothing to check: a Playlist keeps no state shared between instances. */
    public static void validate() {
    }

    /** A new random order of all items, starting with the current one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // The current item's place in the play order (-1 when there is none), and the item at a place.
    private int position() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Steps back in the play order, from the first item to the last. False for an empty list. */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int pos = position();
        currentIndex = indexAt(pos <= 0 ? n - 1 : pos - 1);
        return true;
    }

    /**
     * Steps forward in the play order and returns whether there is a track to play. MANUAL wraps
     * from the last item to the first. AUTOMATIC honours repeatMode: ONE_TRACK stays on the
     * current item, ALL_TRACKS wraps, OFF returns false after the last item (the index stays).
     */
    public boolean next(Advance advance) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean automatic = advance == Advance.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int pos = position() + 1;
        if (pos >= n) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The same screen's playlist: same path and className. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectHelper.equal(path, other.path) && ObjectHelper.equal(className, other.className);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The audio cache keys items by url. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Builds a Playlist from the four track arrays. playlistId is the playlist's path and
     * resourceName the class whose arrays define it; each defaults to the other's field, so an
     * expander made from an old playlist's id and resourceName builds one that isSameAs it.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, RUNNING, PAUSED, COMPLETE, CANCELLED }

        public String path, className, fileSource, titleSource, descriptionSource, trackTypeSource;
        public volatile ExpanderState state = ExpanderState.STARTED;
        public List<AudioItem> items;
        public long timestamp;
        public Expansion expansion;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        private final String playlistId, resourceName;

        public PlaylistExpander(Context context) {
            this(null, null);
            className = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String resourceName) {
            this.playlistId = playlistId;
            this.resourceName = resourceName;
            path = playlistId;
            className = resourceName;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes one item per entry when the four arrays have the same length (items stays null
         * otherwise); type names must be AudioItem.Type names. A cancel stops it between items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            if (expansion == null) {
                expansion = Expansion.AUTOMATIC;
            }
            items = null;
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.COMPLETE;
            return this;
        }

        /** Assets are at the assets root (folder ""); the first item is current. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.path = path;
            playlist.className = className;
            playlist.playlistId = playlistId != null ? playlistId : path;
            playlist.resourceName = resourceName != null ? resourceName : className;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.trackTypeSource = trackTypeSource;
            playlist.expansion = expansion;
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.folder = "";
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            playlist.lastModified = timestamp;
            playlist.currentIndex = playlist.size() > 0 ? 0 : -1;
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist as JSON in an app file. state CANCELLED, set from another thread, stops a load or
     * a write in progress.
     */
    public static class PlaylistFile {
        public enum FileState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        public volatile FileState state;
        /** When the file was written. */
        public long lastModified;
        final Playlist playlist;
        JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Only a failed or cancelled load or write; a missing file is not a failure. */
        public boolean hasFailed() {
            return state == FileState.FAILED || state == FileState.CANCELLED;
        }

        /** Reads the app file name; FileNotFoundException when there is none. */
        public void load(Context context, String name) throws IOException {
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.LOADING;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && state != FileState.CANCELLED; ) {
                    data.write(buffer, 0, count);
                }
            }
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                lastModified = json.getLong("written");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of writing. */
        public void write(DataOutputStream os) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray array = new JSONArray();
                if (p.items != null) {
                    for (AudioItem item : p.items) {
                        if (state == FileState.CANCELLED) {
                            throw new InterruptedIOException("Saving the playlist was cancelled");
                        }
                        array.put(new JSONObject().put("title", item.title).put("description", item.description)
                                .put("url", item.url).put("artist", item.artist).put("album", item.album)
                                .put("year", item.year).put("type", name(item.type)));
                    }
                }
                lastModified = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("items", array).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                        .put("currentIndex", p.currentIndex).put("playlistMode", name(p.playlistMode))
                        .put("repeatMode", name(p.repeatMode)).put("expansion", name(p.expansion))
                        .put("path", p.path).put("className", p.className).put("folder", p.folder)
                        .put("playlistId", p.playlistId).put("resourceName", p.resourceName)
                        .put("fileSource", p.fileSource).put("titleSource", p.titleSource)
                        .put("descriptionSource", p.descriptionSource).put("trackTypeSource", p.trackTypeSource)
                        .put("written", lastModified);
                if (state == FileState.CANCELLED) {
                    throw new InterruptedIOException("Saving the playlist was cancelled");
                }
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
