/*
 * Immutable album record: id, name and artist are all set once in the constructor.
 */
package app.model;

/**
 * An album found by the search.
 */
public class AlbumItem {
    public final long id;
    public final String name;
    public final String artist;

    public AlbumItem(long id, String name, String artist) {
        this.id = id;
        this.name = name;
        this.artist = artist;
    }
}
