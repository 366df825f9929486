/*
 * Holds one track as Cast/media metadata plus an id and a play order, and can travel through a
 * Parcel. Equality and hashing use only songId, so metadata and play order are ignored when songs
 * are compared or stored in hash collections.
 */
package com.music.player.mp3player.white.aut.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

public class Song implements Parcelable{

    public long songId;
    public long playOrder;
    public MediaMetadataCompat metadata;

    /**
     * A null playOrder leaves the field at 0. createFromParcel always passes a boxed long, so that
     * path never takes the null branch.
     */
    public Song(long songId, MediaMetadataCompat metadata, Long playOrder) {
        this.metadata = metadata;
        this.songId = songId;
        if (playOrder != null) {
            this.playOrder = playOrder;
        }
    }

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel p) {
            MediaMetadataCompat m = p.readParcelable(null);
            long id = p.readLong();
            long playOrder = p.readLong();
            return new Song(id, m, playOrder);
        }
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != Song.class)
            return false;
        // Only ids are compared: songs with id 7 and play orders 1 and 3 are equal, which matches
        // hashCode below.
        return songId == ((Song) o).songId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(songId).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Same order as read back in CREATOR.createFromParcel
        p.writeParcelable(metadata, flags);
        p.writeLong(songId);
        p.writeLong(playOrder);
    }
}
