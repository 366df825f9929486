/*
 * Shows one row per YearItem in years, using the track row layout, and marks a row as selected
 * when its position is in selectedPositions. Each bind attaches a new SummaryClickListener to the
 * row's menu icon. The list is held by reference, so the caller must notify the adapter after
 * changing it.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;

import app.model.YearItem;
import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

import java.util.ArrayList;

/**
 * Each row shows a YearItem's year as the title and its song count as the subtitle. Only
 * the title, subtitle and menu views of the track row layout are bound.
 */
public class YearAdapter extends RecyclerView.Adapter {
    public int highlightColor = 0xea2700;
    public final Context context;
    public final ArrayList<YearItem> years;
    /**
     * May be null, in which case onBindViewHolder never sets any row's selected state.
     */
    public final ArrayList<Integer> selectedPositions;
    public OnSummaryClickListener clickListener;

    public interface OnSummaryClickListener {
        void onItemClick(View v, int position);
    }

    public YearAdapter(Context context, ArrayList<YearItem> years, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.years = years;
        this.selectedPositions = selectedPositions;

        // The queue length is not kept. Any exception from the service is swallowed, so
        // construction never fails on it.
        final IMediaPlaybackService musicService = MediaStoreUtils.musicService;
        if (musicService != null) {
            try {
                musicService.getQueueLength();
            } catch (Exception e) {
                // noop
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false, because RecyclerView adds the view to its
        // parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track, parent, false);
        return new YearViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever makes YearViewHolder.
        YearViewHolder vh = (YearViewHolder) holder;
        // The number becomes the title text: 3 gives "3".
        String title = "" + years.get(position).year;
        vh.titleView.setText(title);
        // A songCount of 12 shows "12 " followed by the songs string.
        vh.subtitleView.setText(years.get(position).songCount + " " + context.getString(R.string.songs));

        if (selectedPositions != null) {
            // contains boxes the position to an Integer and compares by equals, so a stored 4
            // matches row 4. Rows not in the list are set back to unselected, which clears any
            // state left on a recycled view.
            vh.itemView.setSelected(selectedPositions.contains(position));
        }
        // The listener reads the position when tapped, so it stays correct without rebinding.
        vh.menuView.setOnClickListener(new SummaryClickListener(this, vh));
    }

    @Override
    public int getItemCount() {
        // Same size as years, so an empty list shows no rows.
        return years.size();
    }

    /**
     * Views of one year row, looked up once when the holder is created.
     */
    public static class YearViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView menuView;

        public YearViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            subtitleView = itemView.findViewById(R.id.txt_subtitle);
            menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
