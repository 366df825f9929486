/*
 * Passes a tap on an artist row's menu icon to the adapter's current ArtistListener, if one is
 * set, with the row view rather than the icon and the position fixed when the row was bound.
 */
package app.ui.adapter;

import android.view.View;

public class ArtistItemClickListener implements View.OnClickListener {

    public final ArtistAdapter adapter;
    public final ArtistAdapter.ArtistViewHolder holder;
    public final int position;

    public ArtistItemClickListener(ArtistAdapter adapter, ArtistAdapter.ArtistViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ArtistAdapter.ArtistListener  listener = adapter.listener;
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }

}
