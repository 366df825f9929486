/*
 * Immutable pair of a composer name and its track count, both set in the constructor.
 */
package app.model;

/**
 * Composer row: a composer name and its number of tracks.
 */
public class ComposerItem {
    public final String name;
    public final int count;

    public ComposerItem(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
