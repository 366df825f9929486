/*
 * Forwards a click on a track row's menu icon to the adapter's clickListener, passing the row view
 * and the position fixed at bind time; with no listener set, the click is dropped.
 */
package app.ui.adapter;

import android.view.View;

public class AlbumTrackClickListener implements View.OnClickListener {
    public final AlbumTrackAdapter adapter;
    public final int position;
    public final AlbumTrackAdapter.AlbumTrackViewHolder holder;

    public AlbumTrackClickListener(AlbumTrackAdapter adapter, AlbumTrackAdapter.AlbumTrackViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.clickListener != null) {
            adapter.clickListener.onItemClick(holder.itemView, position);
        }
    }
}
