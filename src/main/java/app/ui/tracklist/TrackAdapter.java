/*
 * Feeds a RecyclerView with a mixed list of songs, albums, artists and header strings held in
 * items. getItemViewType maps each element's class to a view type, onCreateViewHolder inflates a
 * row for that type, and onBindViewHolder fills the row and attaches a per-row menu listener. Row
 * taps go to RowViewHolder.onClick, which plays a song or asks Activity_search to open an artist
 * or album view. The constructor also asks the playback service to refresh.
 */
package app.ui.tracklist;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AlbumItem;
import app.model.ArtistItem;
import app.model.SongItem;
import app.util.MediaStoreUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.Activity_search;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for {@link RecyclerView} showing tracks, albums, artists and headers
 */
public class TrackAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty; elements may be SongItem, AlbumItem, ArtistItem or String, and a null list
     * counts as zero rows.
     */
    public List items = Collections.emptyList(); // Empty List for holding value
    /**
     * Used for inflating views, reading strings and making MediaStoreUtils calls; row clicks treat
     * it as Activity_search when it is one.
     */
    public Context context;
    public int color = 0xEA2700;

    public TrackAdapter(Context context) {
        this.context = context;

        /* Ask the playback service to refresh its state */
        if (MediaStoreUtils.musicService != null) {
            // Each refresh call has its own null check and try, so an exception from one still
            // lets the next run.
            try {
                MediaStoreUtils.musicService.refreshMetadata();
            } catch (Exception ignored) {}
        }
        if (MediaStoreUtils.musicService != null) {
            try {
                MediaStoreUtils.musicService.refreshPlayState();
            } catch (Exception ignored) {}
        }
        if (MediaStoreUtils.musicService != null) {
            try {
                MediaStoreUtils.musicService.refreshQueue();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) return items.size(); // Return the list size
        return 0;
    }

    /*For Getting multiple track of view so every view will take view type accordingly*/
    @Override
    public int getItemViewType(int position) {

        // The class checks run in this order; an element of any other type, or a null list, gets
        // 109, which onBindViewHolder leaves unbound and onCreateViewHolder gives a track row.
        if (items == null) {
            return 109;
        }

        if (items.get(position) instanceof SongItem) {
            return 99; // For track item view
        }

        if (items.get(position) instanceof AlbumItem) {
            return 101; // For album item view
        }

        if (items.get(position) instanceof ArtistItem) {
            return 100; // For artist item view
        }

        if (items.get(position) instanceof String) {
            return 108; // For header view
        }

        return 109; // Default view type
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder returns a RowViewHolder for every view type.
        RowViewHolder rowHolder = (RowViewHolder) holder;

        /*Refresh view according to its type for eg. Artist view,Track view,Album view*/
        switch (getItemViewType(position)) {

            case 99:
                // Cast instance object with song item type
                SongItem model = (SongItem) items.get(position);
                // Set track with title
                rowHolder.title.setText(model.title);
                // Build track with subtitle
                rowHolder.subtitle.setText(MediaStoreUtils.
                        buildSubtitle(model.artist, model.album));
                // Set track thumbnail
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + model.albumId,
                        rowHolder.thumb);
                // A new listener is built on every bind with the current position, so the menu
                // acts on whichever row this holder shows now.
                rowHolder.menuButton.setOnClickListener(new SongMenuListener(this, position));
                break;
            case 100:
                ArtistItem artist = (ArtistItem) items.get(position);
                rowHolder.title.setText(artist.name);
                // The artist subtitle joins two counts: e.g. albumCount 3 and songCount 12 give "3
                // " plus the album string and "12 " plus the songs string, merged by
                // formatMergeString.
                String subtitle1st = artist.albumCount + " " + context
                        .getString(R.string.album);
                String subtitle2nd = artist.songCount + " "
                        + context.getString(R.string.songs);
                rowHolder.subtitle.setText(MediaStoreUtils.formatMergeString(context, subtitle1st, subtitle2nd));

                rowHolder.menuButton.setOnClickListener(new ItemMenuListener(this,
                        false, position));
                break;
            case 101:
                AlbumItem album = (AlbumItem) items.get(position);
                rowHolder.title.setText(album.name);
                rowHolder.subtitle.setText(album.artist);
                // Album rows load art from the URI built from the album's own id, while song rows
                // use their albumId.
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + album.id,
                        rowHolder.thumb);
                rowHolder.menuButton.setOnClickListener(new ItemMenuListener(this, true,
                        position));
                break;
            // Headers set only the title; the subtitle, thumbnail and menu are left untouched.
            case 108:
                String title = (String) items.get(position);
                rowHolder.title.setText(title);
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*When view holder instance is created*/
        switch (viewType) {

            // Every type except 108 inflates row_item_track; headers use header_search.
            case 99:
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_item_track, parent, false);
                return new RowViewHolder(itemView);
            case 101:

                View itemView3 = LayoutInflater.from(context)
                        .inflate(R.layout.row_item_track, parent, false);
                return new RowViewHolder(itemView3);
            case 100:

                View itemView2 = LayoutInflater.from(context)
                        .inflate(R.layout.row_item_track, parent, false);
                return new RowViewHolder(itemView2);
            case 108:
                View itemView4 = LayoutInflater.from(context)
                        .inflate(R.layout.header_search, parent, false);
                return new RowViewHolder(itemView4);
            default:
                View itemView1 = LayoutInflater.from(context)
                        .inflate(R.layout.row_item_track, parent, false);
                return new RowViewHolder(itemView1);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        RowViewHolder rowHolder = (RowViewHolder) holder;
    }

    /* Custom ViewHolder class for adapter items view for eg. Artist view,track view, Album view*/
    public class RowViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * These are looked up by id in whichever layout was inflated, so a layout without one of
         * these ids leaves that field null.
         */
        public TextView title, subtitle;
        public ImageView thumb, menuButton;

        public RowViewHolder(View itemView) {
            super(itemView);
            // Find track title
            title = itemView.findViewById(R.id.txt_title);
            // Find subtitle
            subtitle = itemView.findViewById(R.id.txt_subtitle);
            // Find thumbnail
            thumb = itemView.findViewById(R.id.img_thumb);
            // Find menu button
            menuButton = itemView.findViewById(R.id.img_menu);
            final ImageView imgPlayback =
                    (ImageView) itemView.findViewById(R.id.img_thumb_bg);

            // The whole row is clickable; the menu button gets its own listener in
            // onBindViewHolder.
            itemView.setOnClickListener(this); // Click listener on RowViewHolder

        }

        @Override
        public void onClick(View v) {
            /* To handle the total layout onclick event for example if artist is clicked switch on album frag */
            switch (getItemViewType()) {
                case 99:
                    // Song playback is posted 100 ms later, and the row position is read when the
                    // Runnable runs, not at tap time. Any exception, such as the row having no
                    // adapter position by then, is printed, and the tap does nothing.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Get track id
                                final long trackId = ((SongItem) items.get(getAdapterPosition())).id;
                                long[] jumpId = new long[]{trackId};
                                MediaStoreUtils.playTracks(context, jumpId, 0, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                    break;
                case 100:
                    // Artist and album taps act only when context is an Activity_search; the id is
                    // passed as a string together with the view type, 100 for artist and 101 for
                    // album.
                    if (context instanceof Activity_search) {
                        // Open sub fragment with artist id
                        String id = String.valueOf(((ArtistItem) items.get(getAdapterPosition())).id);
                        String name = String.valueOf(((ArtistItem) items.get(getAdapterPosition())).name);
                        ((Activity_search) context).showSubFragment(id, 100);
                    }
                    break;
                case 101:
                    if (context instanceof Activity_search) {
                        // Open sub fragment with album id
                        String id = String.valueOf(((AlbumItem) items.get(getAdapterPosition())).id);
                        String name = String.valueOf(((AlbumItem) items.get(getAdapterPosition())).name);
                        ((Activity_search) context).showSubFragment(id, 101);
                    }
                    break;
            }
        }

    }

}
