/*
 * A null or closed cursor shows as an empty list, so callers can clear the list by swapping in
 * null.
 */
package app.ui.tracklist;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one row per cursor row. Each bind moves the cursor to the
 * row and hands it to onBindViewHolder(holder, cursor, position), which subclasses override.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Does nothing by default, so a subclass that does not override it binds nothing.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // If the cursor cannot move to the position, the holder keeps whatever it showed before.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor, position);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** Shows the new cursor and closes the one it replaces. */
    public void swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        // The old cursor is closed only after notifyDataSetChanged, and never when the same cursor
        // is passed in again.
        if (old != null && old != newCursor) old.close();
    }
}
