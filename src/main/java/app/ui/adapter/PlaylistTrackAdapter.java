/*
 * Binds each playlist-member row from the cursor: title, artist, duration, album art from the
 * album id, a selected state from selectedItems, and a play indicator on rows whose audio id
 * matches the one the playback service reports. bindColumns caches the column indices, first in
 * the constructor and again in changeCursor, so bindView only reads by index. A tap on a row's
 * menu icon stores that row's cursor position in menuPosition and opens a popup. onMenuItemClick
 * then moves the cursor back to that position and runs the chosen action on that track, or removes
 * the member from playlistId.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Playlists;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.widgets.randomVisual;

import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import app.util.PlaylistQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import media.playback.IMediaPlaybackService;

/**
 * Shows playlist members from a MediaStore cursor. It handles each row's overflow menu itself: the
 * chosen action runs on the row saved in menuPosition.
 */
public class PlaylistTrackAdapter
        extends SimpleCursorAdapter
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Keyed by cursor position, not by id. changeCursor does not clear it, so after a new cursor
     * the marks fall on whatever rows now sit at those positions.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * The playlist the rows belong to; only the remove action uses it.
     */
    public final long playlistId;
    /**
     * The last cursor passed to changeCursor. The constructor's cursor is not stored here, so this
     * stays null until the first changeCursor call.
     */
    public Cursor currentCursor;
    /**
     * These indices come from bindColumns and are valid only for the cursor they were read from.
     */
    public int titleColumn;
    public int artistColumn;
    public int durationColumn;
    public int audioIdColumn;
    public int albumIdColumn;
    public int idColumn;
    /**
     * Applied as a colour filter to every row's thumbnail background in bindView, so a change
     * shows only on rows bound afterwards.
     */
    public int tintColor = MediaUtils.whiteColor;
    /**
     * Set in onClick and read in onMenuItemClick. Only the last opened menu is tracked.
     */
    public int menuPosition = 0;

    /**
     * The row is filled by the overridden bindView, which never calls super.bindView, so the
     * fromColumns/toViews mapping does not fill these rows.
     */
    public PlaylistTrackAdapter(Context context, Cursor cursor, String[] fromColumns, int[] toViews, long playlistId) {

        // The content-observer flag makes the adapter react when the underlying data changes.
        super(context, R.layout.row_dragdrop_item, cursor, fromColumns, toViews, FLAG_REGISTER_CONTENT_OBSERVER);

        this.playlistId = playlistId;

        // Column indices are cached once per cursor. With a null cursor they stay 0 until
        // changeCursor gets a real one.
        bindColumns(cursor);

        // Starts empty, so no row shows as selected until toggleSelection is called.
        selectedItems = new SparseBooleanArray();

    }

    /**
     * The cursor must carry title, artist, duration, audio_id, album_id and _id. A missing column
     * throws IllegalArgumentException here, not later in bindView.
     */
    public final void bindColumns(Cursor cursor) {

        if (cursor != null) {
            titleColumn = cursor.getColumnIndexOrThrow(AudioColumns.TITLE);
            artistColumn = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
            durationColumn = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
            audioIdColumn = cursor.getColumnIndexOrThrow(Playlists.Members.AUDIO_ID);
            albumIdColumn = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
            idColumn = cursor.getColumnIndexOrThrow(Playlists.Members._ID);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder tag is set in newView. A view not made there has no holder.
        TrackViewHolder holder = (TrackViewHolder) view.getTag();

        // The cursor position is both the selection key and the value stored in the menu tag, so
        // both follow cursor order, not track ids.
        int position = cursor.getPosition();

        holder.title.setText(cursor.getString(titleColumn));

        if (selectedItems != null) {
            view.setSelected(selectedItems.get(position));
        }

        // Milliseconds to whole seconds, e.g. 215400 gives 215. Anything under 1000 ms gives 0 and
        // an empty duration.
        int duration = cursor.getInt(durationColumn) / 1000;
        if (duration == 0) {
            holder.duration.setText("");
        } else {
            holder.duration.setText(MediaStoreUtils.formatClock(context, duration));
        }

        String artist = cursor.getString(artistColumn);
        holder.artist.setText(artist);


        // Stays -1 when the service is absent or the remote call throws.
        long currentAudioId = -1;
        // The service is read on every bind, so the indicator follows the current track whenever
        // rows are rebound.
        IMediaPlaybackService musicService = MediaStoreUtils.musicService;
        if(musicService != null){
            try {
                currentAudioId = musicService.getAudioId();
            } catch (RemoteException e) {}
        }

        // One listener, this adapter, serves every row's menu icon; rows are told apart only by
        // the tag.
        holder.menu.setOnClickListener(this);
        // The tag carries the cursor position for onClick.
        holder.menu.setTag(position);

        // The art URI is built from the album id, e.g. album 42 gives ".../albumart/42".
        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(albumIdColumn), holder.thumb);

        holder.thumbBackground.setColorFilter(tintColor);

        // Every row whose audio id equals the playing track's id shows the indicator, so a track
        // listed twice in the playlist gets it on both rows.
        if (cursor.getLong(audioIdColumn) == currentAudioId) {

            randomVisual playIndicator = holder.playIndicator;
            // The indicator is repainted in the shared secondary colour before it is shown, so a
            // colour change reaches it on the next bind.
            playIndicator.paint.setColor(MyApplication.secondaryColor);
            playIndicator.invalidate();
            holder.playIndicator.setVisibility(View.VISIBLE);

            if(MediaStoreUtils.isServicePlaying()){
                // Pending runs are cleared before posting, so repeated binds never queue the
                // animation twice.
                playIndicator.removeCallbacks(playIndicator.animationRunnable);
                playIndicator.post(playIndicator.animationRunnable);
            }else{
                // When not playing, the indicator stays visible but its animation is stopped.
                playIndicator.removeCallbacks(playIndicator.animationRunnable);
            }
        } else {
            // INVISIBLE keeps the indicator's layout space, so rows keep the same width.
            holder.playIndicator.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void changeCursor(Cursor cursor) {

        // Passing the same cursor again does nothing.
        if (cursor != currentCursor) {

            // Columns are bound before super swaps the cursor, so the rebinding super triggers
            // reads the new indices.
            bindColumns(cursor);

            // currentCursor starts null, so an initial changeCursor(null) is skipped.
            currentCursor = cursor;

            // CursorAdapter.changeCursor closes the cursor it replaces, so callers must not keep
            // using the old cursor.
            super.changeCursor(cursor);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // super inflates row_dragdrop_item; its child views are looked up once and cached on the
        // tag.
        View v = super.newView(context, cursor, viewGroup);

        TrackViewHolder holder = new TrackViewHolder();

        // The title view is looked up with an id from the androidx.media R class rather than the
        // app's own, so the row layout must use that id.
        holder.title = v.findViewById(androidx.media.R.id.line1);
        holder.artist = v.findViewById(R.id.line2);
        holder.duration = v.findViewById(R.id.duration);
        // The cast needs the play_indicator view in row_dragdrop_item to be a randomVisual.
        holder.playIndicator = (randomVisual) v.findViewById(R.id.play_indicator);
        holder.thumbBackground = v.findViewById(R.id.img_thumb_bg);
        holder.menu = v.findViewById(R.id.img_menu);
        holder.thumb = v.findViewById(R.id.img_thumb);

        v.setTag(holder);

        return v;
    }

    @Override
    public void onClick(View v) {

        // Only the menu icon is expected here, since bindView attaches this listener to nothing
        // else.
        if (v.getId() == R.id.img_menu) {

            // The Integer tag written in bindView.
            menuPosition = (int) v.getTag();

            // A new popup is built for every tap, anchored to the tapped icon, using the context
            // SimpleCursorAdapter was given.
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.inflate(R.menu.context_playlst_det);
            popupMenu.show();
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The cursor may have changed while the popup was open, so the saved position is checked
        // again.
        Cursor cursor = getCursor();

        if (cursor == null) {
            return false;
        }

        // False when the list has shrunk past menuPosition; the action is then not handled.
        if (!cursor.moveToPosition(menuPosition)) {
            return false;
        }

        // Most actions use the track's audio id. Only removal uses the playlist row _id.
        long audioId = cursor.getLong(audioIdColumn);

        // The ids come from the context_playlst_det menu inflated in onClick.
        switch (item.getItemId()) {

            case R.id.action_play:
                MediaStoreUtils.playTracks(mContext, new long[]{audioId}, 0, false);
                break;
            case R.id.action_addtoplaylist:
                MediaStoreUtils.showPlaylistPicker(mContext, new long[]{audioId});
                break;
            case R.id.action_playnext:
                MediaStoreUtils.addToQueue(mContext, new long[]{audioId}, 2);
                break;
            case R.id.action_addtoqueue:
                MediaStoreUtils.addToQueue(mContext, new long[]{audioId}, 3);
                break;
            case R.id.action_ringtone:
                // An empty name is passed here, while SongMenuListener passes the song title.
                MediaStoreUtils.setAsRingtone(mContext, audioId, "");
                break;
            case R.id.action_remove:
                // Removal goes by the playlist member _id, so one entry is removed even if the
                // track appears twice.
                PlaylistQuery.removeFromPlaylist(mContext.getContentResolver(), new long[]{cursor.getLong(idColumn)}, playlistId);
                break;
            case R.id.action_delete:
                // The cast needs mContext to be an Activity, or it throws ClassCastException.
                MediaStoreUtils.deleteTracks((Activity) mContext, new long[]{audioId});
                break;
            case R.id.action_details:
                MediaStoreUtils.showTrackInfo(mContext, Long.valueOf(audioId));
                break;
            case R.id.action_search:
                MediaStoreUtils.searchTrack(mContext, Long.valueOf(audioId), 103);
                break;
            case R.id.action_send:
                MediaStoreUtils.shareTracks(mContext, new long[]{audioId}, false);
                break;
            case R.id.action_cut:
                MediaStoreUtils.editTrack(mContext, audioId);
                break;
            default:
                // Returning false leaves unknown items unconsumed.
                return false;
        }

        return true;
    }

    /**
     * Deleting instead of storing false keeps only selected positions in the array. A full refresh
     * follows.
     */
    public void toggleSelection(int position) {
        // For example, toggling position 3 twice first stores true and then deletes the key, which
        // leaves the array as it was.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);

        } else {
            selectedItems.put(position, true);
        }

        // This rebinds every visible row, and that rebinding is how bindView applies the new
        // selected state.
        notifyDataSetChanged();
    }

    /**
     * Child views of one row, found once in newView and kept on the row's tag so that bindView
     * does no lookups.
     */
    public static class TrackViewHolder {

        public ImageView thumbBackground;
        public TextView title;
        public TextView artist;
        public TextView duration;
        public randomVisual playIndicator;
        public ImageView menu;
        public ImageView thumb;

    }

}
