/*
 * Immutable track record with its title, artist and album name.
 */
package app.model;

/**
 * A track found by the search.
 */
public class SongItem {
    public final long id;
    public final String title;
    public final String artist;
    public final String album;
    /**
     * Id of the album, kept apart from the album's display name.
     */
    public final long albumId;

    public SongItem(long id, String title, String artist, String album, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
    }
}
