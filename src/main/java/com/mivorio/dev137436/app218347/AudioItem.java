/*
 * Parcelable track record holding a uri, display texts and a TrackType. Identity rests on the uri
 * alone, which AudioService uses to decide whether a PLAY resumes the same track. Whether an item
 * is remote is judged from an http or https prefix on its uri.
 */
package com.mivorio.dev137436.app218347;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is an http(s) URL or, for an asset, a path under the
 * playlist's assets folder.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        STREAM, FILE, ASSET, PLAYLIST;

        /**
         * Only STREAM counts as live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // matches no real item, since its uri is null
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // The prefix check is case-sensitive, so an uppercase scheme counts as not remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isSameItem(AudioItem other) {
        // Titles and other fields are ignored; a null uri never matches, not even another null
        // uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same; a null a with a non-null b does not.
        return a == b || a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field, and type
        // must be set because its name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and filled in below, after the optional texts, to keep the
            // parcel order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
