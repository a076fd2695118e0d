/*
 * One playlist track as a Parcelable, with plain public fields and a shared EMPTY instance that
 * stands for no track. Tracks are matched by location alone, so two items with the same location
 * but different titles count as the same track.
 */
package com.mivorio.dev842139.app960923;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its location is a file name under the playlist's asset folder, a path
 * on the device, or an http(s) URL, as its stream type says.
 */
public class AudioItem implements Parcelable {
    /**
     * This sentinel never matches any item in isSameAs, not even itself, though areSame still
     * pairs it with itself by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String location;
    public String description;
    public StreamType streamType;

    public AudioItem(String title, String location, String description, StreamType streamType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.streamType = streamType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /**
     * Both STREAM and LIVE count as remote; any other type is local.
     */
    public boolean isRemote() {
        return streamType == StreamType.STREAM || streamType == StreamType.LIVE;
    }

    /**
     * True when the location is an address worth sharing, which a bundled file's name is not.
     */
    public boolean hasLocation() {
        return isRemote() && !TextUtils.isEmpty(location);
    }

    public boolean isSameAs(AudioItem other) {
        // Title and tags are ignored, and two null locations match through TextUtils.equals.
        return other != null && other != EMPTY && this != EMPTY && TextUtils.equals(location, other.location);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(location);
        out.writeString(description);
        // The stream type is written as its constant name and comes back through
        // StreamType.valueOf.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so location and then description are read in
            // the order they were written, after the four tag strings.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), StreamType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
