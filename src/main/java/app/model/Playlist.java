/*
 * Immutable pair of a playlist id and name.
 */
package app.model;

/**
 * A playlist row of the playlists section.
 */
public class Playlist {
    public final long id;
    public final String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
