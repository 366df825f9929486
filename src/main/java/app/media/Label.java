/*
 * Holds one mutable label string, which is null until it is assigned.
 */
package app.media;

public class Label {
    public String label;
}
