/*
 * Describes one playlist track as public string fields plus a track type. The nested builder fills
 * an item and turns every null string into "" and a null type into AUDIO_FILE. The Parcelable code
 * writes and reads the same seven fields in the same order, with the type stored by its enum name.
 * The helpers isAsset, isWebLink and isSameItem let the player service decide how to open a track,
 * and whether a requested track is the one already loaded, by looking only at the uri.
 */
package com.mirator.ThahaAlJunayd;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * One track of a playlist: an asset file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO_FILE,
        WEB_AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    // A URI scheme such as "http:" or "content:".
    private static final Pattern SCHEME = Pattern.compile(
            "^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

    /**
     * Built once from an empty builder, so every string is "" and the type is AUDIO_FILE. empty()
     * hands out this same object every time, so a change to one of its public fields is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public String uri;

    public String title;

    public String description;

    public String album;

    public String artist;

    public String year;

    public TrackType type;

    public static final Parcelable.Creator<AudioItem> CREATOR =
            new Parcelable.Creator<AudioItem>() {
                @Override
                public AudioItem createFromParcel(Parcel in) {
                    return new AudioItem(in);
                }

                @Override
                public AudioItem[] newArray(int size) {
                    return new AudioItem[size];
                }
            };

    public static final class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = orEmpty(uri);
            item.title = orEmpty(title);
            item.description = orEmpty(description);
            item.album = orEmpty(album);
            item.artist = orEmpty(artist);
            item.year = orEmpty(year);
            // Only build() supplies this default; an item read from a Parcel keeps whatever type
            // was written, including null.
            item.type = (type != null) ? type : TrackType.AUDIO_FILE;
            return item;
        }
    }

    private AudioItem() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; swapping two reads
     * would silently exchange those values.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // TrackType.valueOf throws IllegalArgumentException for a name that is not one of the
        // three constants.
        type = (typeName != null) ? TrackType.valueOf(typeName) : null;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    // A file name inside the playlist's asset folder (no URI scheme).
    boolean isAsset() {
        return uri != null && uri.length() > 0 &&
                !SCHEME.matcher(uri).matches();
    }

    boolean isWebLink() {
        if (uri == null) {
            return false;
        }
        String trimmed = uri.trim();
        return trimmed.regionMatches(true, 0, "http://", 0, 7) ||
                trimmed.regionMatches(true, 0, "https://", 0, 8);
    }

    boolean isDownloadable() {
        return isWebLink();
    }

    // null -> ""; trimmed, without trailing '/' characters.
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        int end = result.length();
        while (end > 0 && result.charAt(end - 1) == '/') {
            end--;
        }
        return result.substring(0, end);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return EqualsHelper.equal(uri, other.uri) &&
                EqualsHelper.equal(title, other.title) &&
                EqualsHelper.equal(description, other.description) &&
                EqualsHelper.equal(album, other.album) &&
                EqualsHelper.equal(artist, other.artist) &&
                EqualsHelper.equal(year, other.year) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields that equals compares, with null counted as 0, so two equal
        // items always get the same hash.
        int result = hash(uri);
        result = 31 * result + hash(title);
        result = 31 * result + hash(description);
        result = 31 * result + hash(album);
        result = 31 * result + hash(artist);
        result = 31 * result + hash(year);
        result = 31 * result + hash(type);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    private static int hash(Object o) {
        return (o != null) ? o.hashCode() : 0;
    }

    private static String orEmpty(String s) {
        return (s != null) ? s : "";
    }
}
