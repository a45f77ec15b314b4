package com.soltevo.jalil_palermo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url, an asset file name relative to the playlist folder or
 * an http URL), what kind it is (source), and the texts the screens show and share.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the screens' track_types arrays by its word.
     */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A feed is expanded into the tracks it lists. */
        public boolean isExpandable() {
            return this == FEED;
        }

        static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", "", "");

    public final Type source;
    public final String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** The shared empty item: it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Type.ASSET;
    }

    /** Remote files can be downloaded by AudioCacheService; live streams and assets cannot. */
    public boolean isDownloadable() {
        return source == Type.FILE;
    }

    /** Only an item at a public address has a URL worth sharing. */
    public boolean shouldShareUrl() {
        return !isAsset() && (url != null) && (url.length() > 0);
    }

    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (other != EMPTY) && (this != EMPTY)
                && (source == other.source) && (url != null) && url.equals(other.url);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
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
