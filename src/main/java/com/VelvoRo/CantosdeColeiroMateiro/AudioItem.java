/*
 * Immutable description of one track, which AudioService also sends in its broadcasts. Source,
 * read from a track-type code, decides whether the uri is an asset path, a downloadable URL or a
 * live stream, and isSameTrack decides whether two items name the same track. Parceling writes the
 * fields in a fixed order that CREATOR reads back.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents as a Parcelable (never Serializable, so putExtra
 * is not ambiguous). The source decides how the track is played: an asset file inside the app, a
 * remote file that can be downloaded into the cache, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a code of the AudioNNNNNN_track_types arrays: "live" is a live stream, "remote" a
         * remote file, anything else (the arrays use "asset") a file in the app's assets.
         */
        static Source fromType(String trackType) {
            // Exact, case-sensitive match, so "Live" or null maps to ASSET.
            if ("live".equals(trackType)) {
                return LIVE_STREAM;
            } else if ("remote".equals(trackType)) {
                return REMOTE_FILE;
            }
            return ASSET;
        }
    }

    /**
     * Compared by identity in isSameTrack, so only this instance counts as no track; an item built
     * with the same empty fields does not.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Source.ASSET);

    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final Source source;

    public AudioItem(String uri, String title, String artist, String album, String year,
            String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared stand-in for "no track": it is the same track as nothing, not even itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: a null on either side is no track, so the answer is false.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /**
     * The same track has the same uri, source and title.
     */
    public boolean isSameTrack(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        // Artist, album, year and description are ignored, so copies of one track with different
        // tags still match.
        return source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; assets are local and a live stream
     * never ends.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    /**
     * True when the track plays from a URL (remote file or live stream), so the uri means
     * something outside the app, e.g. in share text.
     */
    public boolean isStream() {
        return source != Source.ASSET;
    }

    /**
     * Null-safe equality: two nulls are equal, while null and a string are not.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match CREATOR: six strings, then the source by enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the readString calls fill uri, title,
            // artist, album, year and description in the order they were written; an unknown
            // source name throws IllegalArgumentException.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
