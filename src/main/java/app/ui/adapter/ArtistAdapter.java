/*
 * Binds rows of an artist cursor into rows showing the artist name and a line with track and album
 * counts, and gives the fast scroller the first letter of each artist name. Each bind attaches a
 * new ArtistItemClickListener to the row's menu icon. That listener forwards to the listener field
 * as it is at click time. A row's selected look follows the caller's list of positions.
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

public class ArtistAdapter
        extends CursorRecyclerAdapter
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Held by reference and only read; null skips the selected-state update.
     */
    public final ArrayList<Integer> selectedPositions;
    /**
     * Used only to load the tracks and album label strings for the count line.
     */
    public final Context context;

    public ArtistListener listener;

    /**
     * Color filter applied to each row's cover image on bind.
     */
    public int tintColor = MediaUtils.whiteColor;

    public ArtistAdapter(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);

        this.context = context;
        this.selectedPositions = selectedPositions;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {

        ArtistViewHolder viewHolder = (ArtistViewHolder) holder;

        if (cursor != null) {

            String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));

            if (selectedPositions != null) {
                viewHolder.itemView.setSelected(selectedPositions.contains(position));
            }

            viewHolder.cover.setColorFilter(tintColor);

            // Created per bind so the click reports this bind's position.
            viewHolder.menu.setOnClickListener(new ArtistItemClickListener(this, viewHolder, position));

            viewHolder.artist.setText(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.ARTIST)));
            // Joins the two count columns with the localized labels, so 12 tracks and 2 albums
            // yield "12 " + tracks label + "   2 " + album label, with three spaces between the
            // parts. The column strings are used as they come, so a null count prints as "null".
            viewHolder.trackCount.setText(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.NUMBER_OF_TRACKS)) + " " + context.getString(R.string.tracks)
                    + "   " + cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)) + " " + context.getString(R.string.album));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_artist, parent, false);

        return new ArtistViewHolder(v);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Reads the row at position.
        Cursor cursor = this.cursor;
        // This puts the adapter's shared cursor at the requested row, moving it from wherever
        // binding left it.
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.ARTIST));
                // A null or empty name, or an exception, returns "".
                if(title != null && title.length() > 0) {
                    // For example an artist named "Orchestra" gives section "O".
                    return String.valueOf(title.charAt(0));
                }
            } catch (Exception e) {e.printStackTrace();}
        }
        return "";
    }

    /**
     * The artist's _id at position, used as artist_id by the detail list and the popup; null when
     * there is no such row.
     */
    public String getArtistId(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) return null;
        return cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists._ID));
    }

    public static class ArtistViewHolder
            extends RecyclerView.ViewHolder {

        public final TextView artist;
        public final TextView trackCount;
        public final ImageView cover;
        public final ImageView menu;

        public ArtistViewHolder(View itemView) {
            super(itemView);

            artist = itemView.findViewById(R.id.txt_artist);
            trackCount = itemView.findViewById(R.id.txt_no_track);
            cover = itemView.findViewById(R.id.img_cover);
            menu = itemView.findViewById(R.id.img_menu);
        }
    }

    public interface ArtistListener {
        void onItemClick(View v, int pos);
    }
}
