/*
 * Passes a click to YearAdapter's clickListener with the row view and the holder's adapter
 * position read at click time, so moved rows report their current place.
 */
package app.ui.adapter;

import android.view.View;

public class SummaryClickListener implements View.OnClickListener {
    public final YearAdapter adapter;
    public final YearAdapter.YearViewHolder holder;

    public SummaryClickListener(YearAdapter adapter, YearAdapter.YearViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.clickListener != null) {
            adapter.clickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
        }
    }
}
