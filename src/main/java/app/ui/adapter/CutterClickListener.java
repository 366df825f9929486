/*
 * Turns a tap on a cutter row's menu icon into a long click on the whole row, so that row's
 * long-click handler runs.
 */
package app.ui.adapter;

import android.view.View;

public class CutterClickListener implements View.OnClickListener {
    public final CutterAdapter.CutterViewHolder holder;

    public CutterClickListener(CutterAdapter adapter, CutterAdapter.CutterViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.itemView.performLongClick();
    }
}
