package com.bravenix.baby.shark.tigabelascorp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file under the playlist's asset folder, a remote file or a live
 * stream. Parcelable, so screens keep it in their saved state and services receive it as an extra.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in the R.array.*_track_types arrays: "asset", "url", "stream" and "m3u"
     * (an M3U playlist that Playlist.Expander replaces by the tracks it lists).
     */
    public enum Type {
        ASSET, URL, STREAM, M3U;

        /** The type a track-types entry names; an unknown or missing entry is an asset. */
        static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** An asset path relative to the playlist folder, or an http(s) URL. */
    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file, which can be saved to the cache; live streams and assets cannot. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** The same track: same location and title. */
    public boolean isSameTrack(AudioItem other) {
        return (other != null) && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(),
                    parcel.readString(), Type.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
