/*
 * Relays a tap on an album row's menu icon to the adapter's AlbumListener, read at click time,
 * passing the whole row view and the position captured at bind.
 */
package app.ui.adapter;

import android.view.View;

public class AlbumItemClickListener implements View.OnClickListener {

    public final AlbumAdapter adapter;
    public final AlbumAdapter.AlbumViewHolder holder;
    public final int position;

    public AlbumItemClickListener(AlbumAdapter adapter, AlbumAdapter.AlbumViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AlbumAdapter.AlbumListener  listener = adapter.listener;
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }

}
