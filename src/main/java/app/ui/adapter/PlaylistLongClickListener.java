/*
 * Turns a tap on a playlist row's menu icon into a long click on the whole row; the adapter
 * argument is not kept.
 */
package app.ui.adapter;

import android.view.View;

public class PlaylistLongClickListener implements View.OnClickListener {
    public final PlaylistAdapter.PlaylistViewHolder holder;

    public PlaylistLongClickListener(PlaylistAdapter adapter, PlaylistAdapter.PlaylistViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.itemView.performLongClick();
    }
}
