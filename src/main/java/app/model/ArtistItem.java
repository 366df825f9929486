/*
 * Immutable artist record whose album and song counts are fixed at construction.
 */
package app.model;

/**
 * An artist found by the search, with the numbers of its albums and songs.
 */
public class ArtistItem {
    public final long id;
    public final String name;
    public final int albumCount;
    public final int songCount;

    public ArtistItem(long id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
