package com.soltevo.carole_samaha;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address, title, description and type, plus the tags read from it.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached; the names are the entries of a screen's track types array, in
     * lower case ("file", "asset", "stream").
     */
    public enum Type {
        /** A file at a URL, played from the network or from the cache. */
        FILE,
        /** A file bundled with the app, under the playlist's folder in the assets. */
        ASSET,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        static Type of(String name) {
            // Trimmed and upper-cased in the root locale, so " Stream" gives STREAM whatever the
            // device locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String url;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track, so that it is the same as none of a playlist's items. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSame(b));
    }

    /** The same track: same address and title. */
    public boolean isSame(AudioItem other) {
        // Description, type and tags play no part.
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A track at a network address can be downloaded into the cache. */
    public boolean isCacheable() {
        // Only lower-case scheme prefixes count.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** An asset's address means nothing outside the app, so only the others show it. */
    public boolean showsUrl() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name, so it must not be null. Write order must match the read
        // order in CREATOR.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            // Read in the same order writeToParcel wrote them.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
