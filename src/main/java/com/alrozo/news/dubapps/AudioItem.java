package com.alrozo.news.dubapps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is a file bundled in the assets (in the playlist's folder), a
 * path on the device, or a URL; for a URL it is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as named in a playlist's track-type array. */
    public enum Type {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on the device or at a URL. */
        FILE,
        /** A live stream; it cannot be downloaded. */
        STREAM,
        /** A podcast feed, which a playlist's Expander turns into its episodes. */
        PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The type a track-type array names, FILE for names it does not know. */
        static Type of(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The publication date as a feed gives it. */
    public String pubDate;
    public String uri;
    public String description;
    /** Seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** An http or https URL: it can be streamed or downloaded. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return !isAsset() && !isRemote();
    }

    /** The same track: same location and title. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
