/*
 * Forwards a tap on a composer row to the adapter's listener, passing the row's view and the
 * position that row holds at the moment of the tap.
 */
package app.ui.adapter;

import android.view.View;

/**
 * Unlike the other row listeners, this one resolves the position when clicked. Rows shifted since
 * binding still report their current index.
 */
public class ComposerItemClickListener implements View.OnClickListener {

    public final ComposerAdapter adapter;
    public final ComposerAdapter.ComposerViewHolder holder;

    public ComposerItemClickListener(ComposerAdapter adapter, ComposerAdapter.ComposerViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The listener is read from the adapter on every click, so a listener set or cleared after
        // this object was made still takes effect. With none set, the tap is ignored.
        ComposerAdapter.ComposerListener  listener = adapter.listener;
        if (listener != null) {
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or awaits
            // layout, so the listener must handle -1.
            listener.onItemClick(holder.itemView, holder.getAdapterPosition());
        }
    }

}
