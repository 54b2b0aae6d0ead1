package com.rennono.LoveBirdSounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets, a downloadable URL or a live stream.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    /** The file name in the assets (relative to the playlist's folder), or a URL. */
    public String url;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @param s an entry of the track types array: "live_stream" (any case) or anything else.
         */
        public static Type fromString(String s) {
            return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * @return true for a file bundled in the assets: its url has no scheme.
     */
    public boolean isAsset() {
        return !getKey(url).contains("://");
    }

    /**
     * @return true for an http or https file that can be downloaded (not a live stream).
     */
    public boolean isDownloadable() {
        String key = getKey(url).toLowerCase();
        return (key.startsWith("http://") || key.startsWith("https://")) && !type.isLiveStream();
    }

    /**
     * @return true when the url is worth sharing, i.e. it is not a bundled file.
     */
    public boolean shouldShareUrl() {
        return !isAsset();
    }

    /**
     * @return the key that matches items and cache entries: the url trimmed, "" for null.
     */
    public static String getKey(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * @return true when both are null, or both have the same url key, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return getKey(a.url).equalsIgnoreCase(getKey(b.url));
    }

    /**
     * @return one shared item whose strings are all empty.
     */
    public static AudioItem emptyItem() {
        return EMPTY;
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
        return EqualsUtils.equal(url, other.url)
                && EqualsUtils.equal(title, other.title)
                && EqualsUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int h = url == null ? 0 : url.hashCode();
        h = 31 * h + (title == null ? 0 : title.hashCode());
        h = 31 * h + (description == null ? 0 : description.hashCode());
        return 31 * h + (type == null ? 0 : type.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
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
