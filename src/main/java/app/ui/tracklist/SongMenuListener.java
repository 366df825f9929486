/*
 * Builds a popup of ten track actions for one row of a TrackAdapter. When an item is picked, it
 * runs that action on the SongItem at the stored position, using the adapter's context. The menu
 * is built in code on every tap rather than inflated, and the song is looked up only when an item
 * is picked.
 */
package app.ui.tracklist;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.model.SongItem;
import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.R;

/**
 * Shows the popup menu of a song row in {@link TrackAdapter}: the track actions of the other
 * track lists' popups.
 */
public class SongMenuListener implements View.OnClickListener {

    public final TrackAdapter adapter;
    /**
     * Fixed when the listener is made and not re-read at click time, unlike in
     * ComposerItemClickListener. When positions shift, the row must get a new listener, or the
     * stored position points at a different entry.
     */
    public final int position;

    public SongMenuListener(TrackAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        Menu menu = popupMenu.getMenu();
        // The fourth argument sets the order, so the items show from play (0) down to search (9).
        menu.add(0, R.id.action_play, 0, R.string.play);
        menu.add(0, R.id.action_playnext, 1, R.string.playnext);
        menu.add(0, R.id.action_addtoqueue, 2, R.string.addtoqueue);
        menu.add(0, R.id.action_addtoplaylist, 3, R.string.addtoplaylist);
        menu.add(0, R.id.action_send, 4, R.string.send);
        menu.add(0, R.id.action_delete, 5, R.string.delete);
        menu.add(0, R.id.action_cut, 6, R.string.cut);
        menu.add(0, R.id.action_ringtone, 7, R.string.setasringtone);
        menu.add(0, R.id.action_details, 8, R.string.details);
        menu.add(0, R.id.action_search, 9, R.string.search);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The cast needs the entry at position to be a SongItem; otherwise a
                // ClassCastException is thrown when an item is picked.
                SongItem song = (SongItem) adapter.items.get(position);
                Context context = adapter.context;
                long[] ids = new long[]{song.id};
                switch (item.getItemId()) {
                    case R.id.action_play:
                        MediaStoreUtils.playTracks(context, ids, 0, false);
                        break;
                    case R.id.action_playnext:
                        MediaStoreUtils.addToQueue(context, ids, 2);
                        break;
                    case R.id.action_addtoqueue:
                        MediaStoreUtils.addToQueue(context, ids, 3);
                        break;
                    case R.id.action_addtoplaylist:
                        MediaStoreUtils.showPlaylistPicker(context, ids);
                        break;
                    case R.id.action_send:
                        MediaStoreUtils.shareTracks(context, ids, false);
                        break;
                    case R.id.action_delete:
                        // The cast needs adapter.context to be an Activity.
                        MediaStoreUtils.deleteTracks((Activity) context, ids);
                        break;
                    case R.id.action_cut:
                        MediaStoreUtils.editTrack(context, song.id);
                        break;
                    case R.id.action_ringtone:
                        // The song title is passed as the third argument here, where
                        // PlaylistTrackAdapter passes an empty string.
                        MediaStoreUtils.setAsRingtone(context, song.id, song.title);
                        break;
                    case R.id.action_details:
                        MediaStoreUtils.showTrackInfo(context, song.id);
                        break;
                    case R.id.action_search:
                        MediaStoreUtils.searchTrack(context, song.id, 103);
                        break;
                    default:
                        // Unknown ids return false, so the click is not consumed.
                        return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
