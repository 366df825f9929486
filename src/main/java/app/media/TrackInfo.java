/*
 * Holds one track's metadata as final fields: text tags, the backing file, a content URI string, a
 * modification time, a track number and a year.
 */
package app.media;

import java.io.File;

public class TrackInfo {
    public final String album;
    public final String artist;
    public final long dateModified;
    public final File file;
    public final String contentUri;
    public final String title;
    public final int trackNumber;
    public final int year;

    /**
     * Parameter order differs from field order; title comes first, and trackNumber comes before
     * year.
     */
    public TrackInfo(final String title, final String artist, final String album, final File file, final String contentUri, final long dateModified, final int trackNumber, final int year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.file = file;
        this.contentUri = contentUri;
        this.dateModified = dateModified;
        this.trackNumber = trackNumber;
        this.year = year;
    }
}
