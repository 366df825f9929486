/*
 * Declares an interface with no methods; ItemMoveCallback stores it and casts it to a concrete
 * adapter.
 */
package app.dragsort.touch;

public interface ItemMoveHandler { }
