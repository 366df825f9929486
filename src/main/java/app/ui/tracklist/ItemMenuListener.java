/*
 * Opens a popup menu for one album or artist row of TrackAdapter and applies the chosen action to
 * that row's tracks. When an item is picked, the row is looked up in adapter.items by the position
 * captured when the listener was created. Its track ids are collected, and the ids go to a
 * MediaStoreUtils call to play, play next, queue, add to a playlist, delete or share.
 */
package app.ui.tracklist;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.model.AlbumItem;
import app.model.ArtistItem;
import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.R;

/**
 * Shows the popup menu of an album or artist row in {@link TrackAdapter}
 */
public class ItemMenuListener implements View.OnClickListener {

    /**
     * Chooses how the ids are gathered: true casts the row to AlbumItem, false to ArtistItem.
     */
    public final boolean isAlbum;
    /**
     * The row index is fixed when the listener is created and is read only when a menu item is
     * clicked.
     */
    public final int position;
    public final TrackAdapter adapter;

    public ItemMenuListener(TrackAdapter adapter, boolean isAlbum, int position) {
        this.adapter = adapter;
        this.isAlbum = isAlbum;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        popupMenu.inflate(R.menu.menu_context_music_album);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                long[] idList = null;
                if (isAlbum) {
                    AlbumItem album = (AlbumItem) adapter.items.get(position);
                    // For an album, a null result leaves idList null, which later ends the click
                    // with no action.
                    long[] idl = MediaStoreUtils.queryAlbumTrackIds(adapter.context, String.valueOf(album.id));
                    if (idl != null) idList = idl;
                } else {
                    ArtistItem artist = (ArtistItem) adapter.items.get(position);
                    Context context = adapter.context;
                    String artistId = String.valueOf(artist.id);
                    String[] projection = {"_id"};
                    // The artist query keeps only music rows. A positive minimum adds a duration
                    // filter, e.g. 30000 gives "... AND duration > 30000", while 0 or less drops
                    // the filter. Rows come back sorted by track.
                    int minDuration = MediaStoreUtils.getExcludedDuration(context);
                    String selection = minDuration > 0
                            ? "artist_id=? AND is_music != 0 AND duration > " + minDuration
                            : "artist_id=? AND is_music != 0";
                    Cursor cursor = MediaStoreUtils.safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, new String[]{artistId}, "track");
                    if (cursor != null) {
                        // The array is sized from the row count and filled in cursor order, one id
                        // per row; with 0 rows it stays empty and the loop is skipped.
                        int count = cursor.getCount();
                        idList = new long[count];
                        cursor.moveToFirst();
                        int idColumn;
                        try {
                            idColumn = cursor.getColumnIndexOrThrow("_id");
                        } catch (IllegalArgumentException e) {
                            idColumn = cursor.getColumnIndexOrThrow("_id");
                        }
                        for (int i = 0; i < count; i++) {
                            idList[i] = cursor.getLong(idColumn);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    } else {
                        // A null cursor falls back to MediaStoreUtils.emptyLongArray rather than leaving
                        // idList null.
                        idList = MediaStoreUtils.emptyLongArray;
                    }
                }
                // idList can be null here only on the album path; returning true still marks the
                // click as handled.
                if (idList == null)
                    return true;
                // Play, play next, queue and add-to-playlist are posted to a new Handler on the
                // current thread's looper, so they run after this callback returns; delete and
                // send run at once. Each posted Runnable captures idList through its own final
                // copy.
                switch (item.getItemId()) {
                    case R.id.playlist_next:
                        final long[] playNextIds = idList;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Play next and add to queue differ only in the mode passed to
                                // addToQueue: 2 here and 3 below.
                                MediaStoreUtils.addToQueue(adapter.context, playNextIds, 2);
                            }
                        });
                        break;
                    case R.id.action_play:
                        final long[] playIds = idList;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.playTracks(adapter.context, playIds, 0, false);
                            }
                        });
                        break;
                    case R.id.action_addtoqueue:
                        final long[] queueIds = idList;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(adapter.context, queueIds, 3);
                            }
                        });
                        break;
                    case R.id.action_addtoplaylist:
                        final long[] playlistIds = idList;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.showPlaylistPicker(adapter.context, playlistIds);
                            }
                        });
                        break;
                    case R.id.action_delete:
                        // Delete needs an Activity, so adapter.context must be one here or the
                        // cast throws.
                        MediaStoreUtils.deleteTracks((Activity) adapter.context, idList);
                        break;
                    case R.id.action_send:
                        MediaStoreUtils.shareTracks(adapter.context, idList, false);
                        break;
                    default:
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
