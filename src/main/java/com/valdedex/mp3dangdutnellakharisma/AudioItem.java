/*
 * Holds the immutable description of one track, built through a mutable Builder and passed between
 * components as a Parcelable. Tracks are compared two ways: equals compares every field, while
 * isSameTrack compares URLs loosely after normalizeUrl.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET is a file in the playlist's asset folder, a FILE a remote
 * file that can be downloaded, a STREAM a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built from a Builder left at its defaults, so every text field is null and the type is
     * ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String title;
    public final String album;
    public final String artist;
    public final String year;
    public final String url;
    public final String description;
    public final Type type;

    public static class Builder {
        public String title;
        public String album;
        public String artist;
        public String year;
        public String url;
        public String description;
        /**
         * ASSET is the default, so a builder whose type is never set yields an asset track.
         */
        public Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        title = builder.title;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        url = builder.url;
        description = builder.description;
        type = builder.type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for both FILE and STREAM, while isCacheable is true only for FILE, so a stream counts
     * as remote but not as cacheable.
     */
    public boolean isRemote() {
        return !isAsset();
    }

    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /**
     * Drops the scheme and a trailing slash: "HTTP://host/a/" gives "host/a".
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            result = result.substring(scheme + 3);
        }
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the URL alone; since equals also requires equal URLs, equal items always get
        // equal hash codes.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel must read in the same order;
        // the type travels as its enum name.
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.title = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            builder.url = in.readString();
            builder.description = in.readString();
            // valueOf throws IllegalArgumentException if the name read does not match a Type
            // constant.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
