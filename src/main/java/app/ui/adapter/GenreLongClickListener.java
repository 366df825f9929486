/*
 * Turns a tap on a genre row's menu icon into a long click on the whole row, so that row's
 * long-click handler runs.
 */
package app.ui.adapter;

import android.view.View;

public class GenreLongClickListener implements View.OnClickListener {
    public final GenreAdapter.GenreViewHolder holder;

    public GenreLongClickListener(GenreAdapter adapter, GenreAdapter.GenreViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.itemView.performLongClick();
    }
}
