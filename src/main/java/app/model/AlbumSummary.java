package app.model;

/**
 * Year row: a year and its number of tracks.
 */
public class AlbumSummary {
    public final int year;
    public final int songCount;

    public AlbumSummary(int year, int songCount) {
        this.year = year;
        this.songCount = songCount;
    }
}
