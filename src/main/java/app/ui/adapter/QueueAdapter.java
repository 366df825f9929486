/*
 * Binds play-queue cursor rows to list rows showing title, artist, duration and album art, plus an
 * animated indicator on the row of the track the service is playing. Each row's menu button
 * carries its position as a tag. A click copies that position into menuPosition, and the chosen
 * popup action reads that row's audio id and passes it to a MediaStoreUtils helper. Removing a
 * track asks the service to drop that position, then updates the QueueCursor's id array and size
 * in place. Column indexes are cached on construction and on each cursor change, and a
 * position-keyed selection map drives row selection and getSelectedIds.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.queue.cursor.QueueCursor;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.widgets.randomVisual;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QueueAdapter extends SimpleCursorAdapter
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * Keys are cursor positions, not audio ids, and a key is present only while its row is
     * selected.
     */
    public final SparseBooleanArray selection;
    /**
     * Row position of the open popup menu
     */
    public int menuPosition = 0;
    /**
     * Tints both the thumbnail background and the play indicator.
     */
    public int highlightColor = MediaUtils.whiteColor;
    /**
     * Create new adapter instance
     *
     * @param context           Application context
     * @param cursor            Play queue cursor
     * @param from              Mapped cursor columns
     * @param to                Mapped view objects
     */
    public QueueAdapter(final Context context, final Cursor cursor, final String[] from, final int[] to) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor, so the onChange
        // calls from QueueCursor's failed reads reach this adapter.
        super(context, R.layout.row_dragdrop_item, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        // Cache column indices
        cacheColumnIndices(cursor);
        // Kept for the identity check in changeCursor and for the QueueCursor cast when a track is
        // removed.
        currentCursor = cursor;
        selection = new SparseBooleanArray();
    }
    /**
     * Cached cursor column indices
     */
    public int titleIndex, artistIndex, durationIndex, idIndex, albumIdIndex;

    /**
     * Cache Cursor column indices
     *
     * @param cursor Play queue cursor
     */
    public final void cacheColumnIndices(final Cursor cursor) {
        if (cursor != null) {
            // getColumnIndexOrThrow throws if the projection lacks the title, artist, duration,
            // _id or album_id column; a null cursor keeps the indexes already cached.
            titleIndex = cursor.getColumnIndexOrThrow(AudioColumns.TITLE);
            artistIndex = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
            durationIndex = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
            idIndex = cursor.getColumnIndexOrThrow(AudioColumns._ID);
            albumIdIndex = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The holder was attached in newView.
        final ViewHolder holder = (ViewHolder)view.getTag();
        final int pos = cursor.getPosition();
        if (selection != null) {
            view.setSelected(selection.get(pos));
        }
        // Set title
        holder.title.setText(cursor.getString(titleIndex));
        // Set duration
        final int duration = cursor.getInt(durationIndex) / 1000;
        if (duration == 0) {
            holder.duration.setText("");
        } else {
            holder.duration.setText(MediaStoreUtils.formatClock(context, duration));
        }
        // Set artist
        String artist = cursor.getString(artistIndex);
        holder.artist.setText(artist);

        // Stays -1 when there is no service or the remote call fails.
        long current = -1;
        if (MediaStoreUtils.musicService  != null) {
            try {
                current = MediaStoreUtils.musicService.getAudioId();
            } catch (RemoteException e) {

            }
        }
        holder.menu.setOnClickListener(this);
        // The row position travels in the tag so onClick knows which row's menu was opened.
        holder.menu.setTag(pos);
        // Builds the album art URI from the album id; for album id 42 the URI ends in
        // "/albumart/42".
        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + cursor.getString(albumIdIndex), holder.thumb);
        holder.thumbBackground.setColorFilter(highlightColor);
        // Check if current id is the same as service
        if (cursor.getLong(idIndex) == current) {

            holder.playIndicator.paint.setColor(highlightColor);
            holder.playIndicator.invalidate();
            holder.playIndicator.setVisibility(View.VISIBLE);
            // Check if playback is active to animate play indicator
            if (MediaStoreUtils.isServicePlaying()) {
                // Removing before posting keeps at most one animation runnable pending.
                holder.playIndicator.removeCallbacks(holder.playIndicator.animationRunnable);
                holder.playIndicator.post(holder.playIndicator.animationRunnable);
            } else {
                // Stop the animation
                holder.playIndicator.removeCallbacks(holder.playIndicator.animationRunnable);
            }
        } else {
            // Make sure the play indicator is hidden
            holder.playIndicator.setVisibility(View.INVISIBLE);
        }
    }
    public Cursor currentCursor;
    /**
     * {@inheritDoc}
     */
    @Override
    public void changeCursor(final Cursor cursor) {
        // Skips work when the same cursor is passed again; otherwise the indexes are re-cached
        // before the base class swaps in the new cursor and closes the old one.
        if (cursor != currentCursor) {
            // Re-cache column indices
            cacheColumnIndices(cursor);
            currentCursor = cursor;
            super.changeCursor(cursor);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // The base class inflates row_dragdrop_item, and the holder caches its child views so
        // bindView needs no lookups.
        final View view = super.newView(context, cursor, parent);
        // Create new ViewHolder
        final ViewHolder holder = new ViewHolder();
        holder.title = view.findViewById(androidx.media.R.id.line1);
        holder.artist = view.findViewById(R.id.line2);
        holder.duration = view.findViewById(R.id.duration);
        holder.playIndicator = (randomVisual)view.findViewById(R.id.play_indicator);
        holder.menu = view.findViewById(R.id.img_menu);
        holder.thumb = view.findViewById(R.id.img_thumb);
        holder.thumbBackground = view.findViewById(R.id.img_thumb_bg);
        // Attach ViewHolder to the new view
        view.setTag(holder);
        return view;
    }
    /**
     * Row menu button click listener
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.img_menu) {
            // Saves the position set in bindView for use later by onMenuItemClick.
            menuPosition = (Integer)v.getTag();
            // Create new popup menu
            final PopupMenu popupMenu = new PopupMenu(mContext, v);
            // Set menu listener
            popupMenu.setOnMenuItemClickListener(this);
            // Inflate the menu using XML file
            popupMenu.inflate(R.menu.m_queue);
            // Display the menu
            popupMenu.show();
        }
    }
    /**
     * Popup menu item click listener
     */
    @Override
    public boolean onMenuItemClick(final android.view.MenuItem item) {
        // Get position cursor
        final Cursor cursor = getCursor();
        if (cursor == null) {
            return false;
        }
        // Aborts when the saved position no longer exists, for example after the queue shrank.
        if (!cursor.moveToPosition(menuPosition)) {
            return false;
        }
        // Get audio ID
        final long id = cursor.getLong(idIndex);
        // Handle menu item selection
        switch (item.getItemId()) {
            case R.id.action_details:
                MediaStoreUtils.showTrackInfo(mContext, Long.valueOf(id));
                return true;
            case R.id.action_play:
                MediaStoreUtils.playTracks(mContext, new long[]{id}, 0, false);
                return true;
            case R.id.action_search:
                MediaStoreUtils.searchTrack(mContext, Long.valueOf(id), 103);
                return true;
            case R.id.action_remove:
                final int[] positionArray = new int[]{menuPosition};
                if (currentCursor != null) {
                    // Requires the current cursor to be a QueueCursor; any other type throws
                    // ClassCastException.
                    final QueueCursor queueCursor = (QueueCursor)currentCursor;
                    for (final int element : positionArray) {
                        try {
                            // Removes the single position element..element, and a non-zero result
                            // means the service removed it.
                            if (queueCursor.service.removeTracks(element, element) != 0) {
                                queueCursor.queueSize--;
                                // Shift the remaining queue ids over the removed one
                                for (int i = element; i < queueCursor.queueSize; i++) {
                                    queueCursor.queueIds[i] = queueCursor.queueIds[i + 1];
                                }
                                // An old position of -1 never equals the current one, so onMove
                                // always re-maps the backing row after the shift.
                                queueCursor.onMove(-1, queueCursor.currentPosition);
                            }
                        } catch (final RemoteException ignored) {
                            // Ignore
                        }
                    }
                    // Redraws the list with the reduced count instead of requerying.
                    notifyDataSetChanged();
                }
                return true;
            case R.id.action_ringtone:
                MediaStoreUtils.setAsRingtone(mContext, Long.valueOf(id), "");
                return true;
            case R.id.action_addtoqueue:
                MediaStoreUtils.addToQueue(mContext, new long[]{id}, 3);
                return true;
            case R.id.action_playnext:
                MediaStoreUtils.addToQueue(mContext, new long[]{id}, 2);
                return true;
            case R.id.action_cut:
                MediaStoreUtils.editTrack(mContext, id);
                return true;
            case R.id.action_addtoplaylist:
                MediaStoreUtils.showPlaylistPicker(mContext, new long[]{id});
                return true;
            case R.id.action_delete:
                // The context passed to the constructor must be an Activity for this cast.
                MediaStoreUtils.deleteTracks((Activity)mContext, new long[]{id});
                return true;
            case R.id.action_send:
                MediaStoreUtils.shareTracks(mContext, new long[]{id}, false);
                return true;
            default:
                return false;
        }
    }
    /**
     * Toggle selected list item
     * @param id list item position
     */
    public void toggleSelection(final int id) {
        // Selected positions are stored as true and deselected ones are deleted, so the map holds
        // only selected rows.
        if (selection.get(id, false)) {
            selection.delete(id);
        } else {
            selection.put(id, true);
        }
        notifyDataSetChanged();
    }
    /**
     * @return selected items id's
     */
    public long[] getSelectedIds() {
        // Make sure the cursor and selection arrays are not empty
        final Cursor cursor = getCursor();
        if ((cursor == null) || (selection == null)) {
            return null;
        }
        // Setup return array
        final long[] ids = new long[selection.size()];
        for (int i = 0; i < selection.size(); i++) {
            if (cursor.moveToPosition(selection.keyAt(i))) {
                ids[i] = cursor.getLong(idIndex);
            } else {
                ids[i] = 0;
            }
        }
        return ids;
    }
    /**
     * Play queue adapter ViewHolder implementation
     */
    public static class ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView duration;
        public ImageView menu;
        public ImageView thumb;
        public ImageView thumbBackground;
        public randomVisual playIndicator;
    }
}
