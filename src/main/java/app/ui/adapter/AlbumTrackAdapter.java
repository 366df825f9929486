/*
 * Binds rows of a track cursor to row_item_track views for a fast-scrolling RecyclerView, reading
 * the title, subtitle, duration and an album-art key by fixed column index (1, 6, 4 and 3). A tap
 * on a row's menu icon goes through an AlbumTrackClickListener to the public clickListener,
 * carrying the position the row was bound at. Rows whose positions appear in the caller's
 * selectedPositions list are shown as selected. The fast scroller labels each section with the
 * first character of column 1.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.ui.tracklist.CursorRecyclerAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import java.util.ArrayList;

public class AlbumTrackAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Public so callers can change it; it is applied as the artwork background's color filter on
     * each bind, so only rows bound afterwards pick up a new value.
     */
    public int highlightColor = MediaUtils.whiteColor;
    public final Context context;
    /**
     * Held by reference, not copied, so the caller's later edits show on the next bind; null turns
     * selection marking off.
     */
    public final ArrayList<Integer> selectedPositions;
    public OnAlbumTrackClickListener clickListener;

    public interface OnAlbumTrackClickListener {
        void onItemClick(View v, int pos);
    }

    public AlbumTrackAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.context = context;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        AlbumTrackViewHolder vh = (AlbumTrackViewHolder) holder;
        // With no cursor the row keeps whatever content and listener it had from an earlier bind.
        if (cursor == null) return;

        // A new listener on each bind captures this position, so a click reports where the row was
        // last bound.
        vh.menuView.setOnClickListener(new AlbumTrackClickListener(this, vh, position));

        if (selectedPositions != null)
            vh.itemView.setSelected(selectedPositions.contains(position));
        vh.artwork.setColorFilter(highlightColor);
        // Column 3 is appended to the media album-art content URI, and the image loader fetches
        // that image asynchronously into the thumbnail.
        String artPath = "content://media/external/audio/albumart/" + cursor.getString(3);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(artPath, vh.thumbView);

        vh.titleView.setText(cursor.getString(1));
        vh.subtitleView.setText(cursor.getString(6));
        vh.subtitleView.setMaxLines(3);
        vh.durationView.setText(MediaStoreUtils.formatDuration(context, cursor.getLong(4)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track, parent, false);
        return new AlbumTrackViewHolder(view);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // This reads column 1 of the row at position. It gives "" when there is no cursor or
        // no such row, the title is empty or the read throws.
        String name = "";
        // moveToPosition leaves the adapter's cursor on this row afterwards.
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(1);
                if (title != null && title.length() > 0) name = String.valueOf(title.charAt(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    public static class AlbumTrackViewHolder extends RecyclerView.ViewHolder {
        public final ImageView artwork;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView durationView;
        public final ImageView thumbView;
        public final ImageView menuView;

        public AlbumTrackViewHolder(View itemView) {
            super(itemView);
            artwork = itemView.findViewById(R.id.img_thumb_background);
            titleView = itemView.findViewById(R.id.txt_title);
            subtitleView = itemView.findViewById(R.id.txt_subtitle);
            durationView = itemView.findViewById(R.id.txt_dur);
            thumbView = itemView.findViewById(R.id.img_thumb);
            menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
