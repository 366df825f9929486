package app.ui.adapter;

import android.view.View;

/**
 * Forwards clicks to TrackCursorAdapter's clickListener with the position captured at bind time.
 * It passes the row view, not the clicked view.
 */
public class ListItemClickListener implements View.OnClickListener {

    public final TrackCursorAdapter adapter;
    public final TrackCursorAdapter.TrackViewHolder holder;
    public final int position;

    public ListItemClickListener(TrackCursorAdapter adapter, TrackCursorAdapter.TrackViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so one set after binding still works. If it is null,
        // the click is dropped.
        TrackCursorAdapter.OnTrackClickListener listener = adapter.clickListener;
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }

}
