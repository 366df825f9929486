/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package app.dragsort.touch;

public interface ItemDragListener { }
