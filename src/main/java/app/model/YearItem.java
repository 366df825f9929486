/*
 * Immutable pair of a year and the number of tracks from that year.
 */
package app.model;

/**
 * Year row: a year and its number of tracks.
 */
public class YearItem {
    public final int year;
    public final int songCount;

    public YearItem(int year, int songCount) {
        this.year = year;
        this.songCount = songCount;
    }
}
