/*
 * Shows composer rows from a list that the caller owns and can change. Counting and binding read
 * that list live, and a row is marked selected when its position is in selectedPositions. Each
 * row's menu icon gets a click listener built from this adapter and the holder. Holders come from
 * the row_item_track layout.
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

import java.util.ArrayList;

import app.model.ComposerItem;
import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

/**
 * Composer rows from an in-memory list. Item count and binding read it live, so changes to it need
 * a notify call.
 */
public class ComposerAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Owned by the caller and not copied, so changes to it show after a notify call.
     */
    public final ArrayList<ComposerItem> composers;
    /**
     * May be null, in which case the selected state of rows is never set.
     */
    public final ArrayList<Integer> selectedPositions;
    public ComposerListener listener;
    public int tintColor = 0xEA2700;

    public ComposerAdapter(Context context, ArrayList<ComposerItem> composers, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.composers = composers;
        this.selectedPositions = selectedPositions;


        IMediaPlaybackService musicService = MediaStoreUtils.musicService;
        if(musicService != null) {
            try {
                musicService.getAlbumName();
            } catch (Exception e) {
            }
        }

    }

    @Override
    public int getItemCount() {
        // composers must not be null; no guard here.
        return composers.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever returns ComposerViewHolder.
        ComposerViewHolder viewHolder = (ComposerViewHolder) holder;

        String title = composers.get(position).name;
        // Concatenation shows a null name as the text "null".
        viewHolder.title.setText("" + title);
        // Song count, a space, then the songs string resource.
        viewHolder.subtitle.setText(composers.get(position).count + " " + context.getString(R.string.songs));

        if (selectedPositions != null) {
            // contains compares by value on the boxed position, so a recycled row is also cleared
            // when it is not selected.
            viewHolder.itemView.setSelected(selectedPositions.contains(position));
        }

        // Only the holder is captured; the position is looked up at click time.
        viewHolder.menu.setOnClickListener(new ComposerItemClickListener(this, viewHolder));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Shares row_item_track with AlbumAdapter, but binds only title, subtitle and menu.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_track, parent, false);

        return new ComposerViewHolder(v);
    }

    /**
     * Finds the three views once per holder, so binding does no lookups.
     */
    public static class ComposerViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView subtitle;
        public final ImageView menu;

        public ComposerViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.txt_title);
            subtitle = itemView.findViewById(R.id.txt_subtitle);
            menu = itemView.findViewById(R.id.img_menu);
        }
    }

    /**
     * Receives the clicked view and its adapter position.
     */
    public interface ComposerListener {
        void onItemClick(View v, int pos);
    }
}
