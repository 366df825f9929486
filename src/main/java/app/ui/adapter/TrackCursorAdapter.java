/*
 * Binds a track cursor, read by fixed column index, into rows with a title, a combined subtitle, a
 * formatted duration and album art, and gives the fast scroller the first letter of each title.
 * Each bind hangs a ListItemClickListener on the menu icon, which forwards to the clickListener
 * field when tapped. A row's selected look comes from a caller-held list of positions. The
 * thumbnail background takes highlightColor.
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

public class TrackCursorAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Set through setHighlightColor; rows take a new value only when they are bound again.
     */
    public int highlightColor = MediaUtils.whiteColor;
    public final Context context;
    /**
     * Read on bind only; null skips the selected-state update.
     */
    public final ArrayList<Integer> selectedPositions;
    public OnTrackClickListener clickListener;

    public interface OnTrackClickListener {
        void onItemClick(View v, int pos);
    }

    public TrackCursorAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.context = context;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        TrackViewHolder vh = (TrackViewHolder) holder;
        if (cursor == null) return;

        vh.menuView.setOnClickListener(new ListItemClickListener(this, vh, position));

        if (selectedPositions != null) vh.itemView.setSelected(selectedPositions.contains(position));
        vh.artwork.setColorFilter(highlightColor);
        // Column 3 is used as the id in the MediaStore albumart URI, and the image is loaded
        // asynchronously into thumbView.
        String artPath = "content://media/external/audio/albumart/" + cursor.getString(3);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(artPath, vh.thumbView);

        // Column 1 is the row title and also the source of getSectionName's letter.
        vh.titleView.setText(cursor.getString(1));
        String title = cursor.getString(2);
        String artist = cursor.getString(5);
        if (title != null || artist != null) {
            // Fall back to the second value when the first is missing or empty
            if (title == null || (artist != null && title.length() < 1)) {
                title = artist;
            } else if (artist != null && artist.length() >= 1) {
                if (title.length() > 15) title = title.substring(0, 15) + "..";
                if (artist.length() > 15) artist = artist.substring(0, 15) + "..";
                title = title + " | " + artist;
            }
        } else {
            title = "";
        }
        vh.subtitleView.setText(title);

        // Column 4 is read as a long and formatted by MediaStoreUtils.formatDuration with the
        // context.
        vh.durationView.setText(MediaStoreUtils.formatDuration(context, cursor.getLong(4)));
    }

    public void setHighlightColor(int color) {
        // Only the field changes and nothing is notified, so visible rows keep the old filter
        // until they are rebound.
        if (highlightColor != color) highlightColor = color;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track, parent, false);
        return new TrackViewHolder(view);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // This reads column 1 of the row at position. The result is "" when there is no
        // cursor or no such row, the title is null or empty, or the read throws.
        String name = "";
        // This moves the adapter's shared cursor to position.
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

    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public final ImageView artwork;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView durationView;
        public final ImageView thumbView;
        public final ImageView menuView;

        public TrackViewHolder(View itemView) {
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
