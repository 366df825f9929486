/*
 * Binds rows of an album cursor into track-style rows showing album name, artist and album art,
 * and gives the fast scroller the first letter of each album name. Each bind attaches a new
 * AlbumItemClickListener to the row's menu icon. That listener forwards to whatever AlbumListener
 * is in the public listener field at click time. Whether a row looks selected comes from a
 * caller-owned list of positions, which the adapter only reads.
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

import java.util.ArrayList;

import app.ui.tracklist.CursorRecyclerAdapter;
import app.util.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumAdapter
        extends CursorRecyclerAdapter
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The caller's list is kept by reference, so positions it adds or removes show up when rows
     * are next bound; null skips the selected-state update.
     */
    public final ArrayList<Integer> selectedPositions;

    /**
     * Applied as a color filter to each row's thumbnail background on bind, so a new value affects
     * only rows bound afterwards.
     */
    public int tintColor = MediaUtils.whiteColor;

    public AlbumListener listener;

    public AlbumAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);

        this.selectedPositions = selectedPositions;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {

        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;

        if (cursor != null) {

            String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ARTIST));

            // A new listener per bind captures this bind's position, so a recycled row reports its
            // current position rather than an older one.
            viewHolder.menu.setOnClickListener(new AlbumItemClickListener(this, viewHolder, position));

            if (selectedPositions != null) {
                // contains boxes position to an Integer, so it matches by value, not by index.
                viewHolder.itemView.setSelected(selectedPositions.contains(position));
            }

            viewHolder.thumbBackground.setColorFilter(tintColor);

            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID)), viewHolder.thumb);

            viewHolder.title.setText(title);
            viewHolder.subtitle.setText(artist);

            // The shared track row layout has a duration field, which album rows leave blank.
            viewHolder.duration.setText("");

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_track, parent, false);

        return new AlbumViewHolder(v);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Reads the row at position.
        Cursor cursor = this.cursor;
        // moveToPosition moves the adapter's own cursor, so this lookup changes its current row.
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM));
                // A null or empty title, or an exception, returns "".
                if(title != null && title.length() > 0) {
                    // Only the first UTF-16 char is taken, for example a title of "Evening Songs"
                    // gives "E".
                    return String.valueOf(title.charAt(0));
                }
            } catch (Exception e) {e.printStackTrace();}
        }
        return "";
    }

    /**
     * The album's _id at position, used as album_id by the detail list and the popup; null when
     * there is no such row.
     */
    public String getAlbumId(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) return null;
        return cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID));
    }

    public static class AlbumViewHolder
            extends RecyclerView.ViewHolder {

        public final ImageView thumbBackground;
        public final TextView title;
        public final TextView subtitle;
        public final TextView duration;
        public final ImageView thumb;
        public final ImageView menu;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            thumbBackground = itemView.findViewById(R.id.img_thumb_background);
            title = itemView.findViewById(R.id.txt_title);
            subtitle = itemView.findViewById(R.id.txt_subtitle);
            duration = itemView.findViewById(R.id.txt_dur);
            thumb = itemView.findViewById(R.id.img_thumb);
            menu = itemView.findViewById(R.id.img_menu);
        }
    }

    public interface AlbumListener {
        void onItemClick(View v, int pos);
    }
}
