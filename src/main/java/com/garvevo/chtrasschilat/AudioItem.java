package com.garvevo.chtrasschilat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One playlist track: an app asset (url is the asset's file name), a remote file or a live
 * stream. Tags (artist, album, year) are filled in when known.
 */
public class AudioItem implements Parcelable {
    /** Names match the values of R.array.Audio154567_track_types. */
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String file, title, description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, url, artist, album, year;
    public Type type;

    private AudioItem() {
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote file or stream whose url is http(s), so others can open it. */
    public boolean hasShareableUrl() {
        if (type != Type.URL && type != Type.STREAM || url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only a remote file can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Trims the url and drops one trailing '/'; compare the results with equalsIgnoreCase. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Both null, or both with the same normalized url ignoring case. */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        String urlA = normalizeUrl(a.url);
        String urlB = normalizeUrl(b.url);
        return urlA == null ? urlB == null : urlA.equalsIgnoreCase(urlB);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectHelper.equal(title, other.title) && ObjectHelper.equal(description, other.description)
                && ObjectHelper.equal(url, other.url) && ObjectHelper.equal(artist, other.artist)
                && ObjectHelper.equal(album, other.album) && ObjectHelper.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, url, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
