/*
 * Pairs an array of ids with a count; the two are not checked against each other.
 */
package app.media;

public class IdSet {
    public final long[] ids;
    public final int count;

    public IdSet(final long[] ids, final int count) {
        this.ids = ids;
        this.count = count;
    }
}
