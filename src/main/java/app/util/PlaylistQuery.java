/*
 * Each method takes the ContentResolver or Context it needs, and nothing is cached between calls.
 * createPlaylist uses getPlaylistId to decide between inserting a new playlist and clearing an
 * existing one. addTracksToPlaylist numbers new members after the highest play order already
 * present.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.music.player.mp3player.white.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The media store's playlists: listing, creating, adding and removing members. Every change posts
 * "playslschnged" so the open playlist screens reload.
 */
public class PlaylistQuery {

    /**
     * Member columns read by MediaLibrary.loadPlaylistTracks.
     */
    public static final String[] projection = {MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER,
            MediaStore.Audio.Playlists.Members.TITLE};

    /**
     * Every playlist, sorted by name. Column 0 is the id and column 1 the name.
     */
    public static Cursor queryPlaylists(ContentResolver resolver) {
        String[] columns = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        try {
            // Any exception from the query gives null, so callers must handle null both for a
            // failed query and for a provider that returns no cursor.
            return resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Audio.Playlists.NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The id of the playlist with this name, or -1 if there is none.
     */
    public static long getPlaylistId(ContentResolver resolver, String name) {
        long id = -1;
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        if (cursor != null) {
            // Only the first row is read; if several playlists share the name, the id is whichever
            // one the provider returns first.
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Creates a playlist with this name. A playlist that already has the name is overwritten: its
     * members are cleared and its id is returned.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylistId(resolver, name);
        // If the insert returns no URI, the id stays -1, yet the change event is still posted.
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } else {
            // Deleting through the members URI of the existing id empties the playlist while
            // keeping the playlist row and its id.
            resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null);
        }
        EventBus.getDefault().post("playslschnged");
        return id;
    }

    /**
     * Appends the tracks to the end of the playlist, in the given order, and reports how many
     * were added.
     */
    public static void addTracksToPlaylist(Context context, long[] ids, long playlistId) {
        // -1 is what getPlaylistId and createPlaylist return on failure, so such results are
        // ignored here.
        if (ids == null || playlistId == -1) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The query is sorted by play order, highest first, so the first row holds the
                // highest value. For example, a highest order of 4 and three ids give orders 5, 6
                // and 7. An empty playlist starts at 0.
                base = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new ContentValues(2);
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // bulkInsert returns the number of rows inserted, and that is the count the toast shows;
        // an empty ids array shows 0.
        int added = resolver.bulkInsert(uri, rows);
        Toast.makeText(context, String.format(context.getString(R.string.songs_add_playlist), added),
                Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post("playslschnged");
    }

    /**
     * Removes the members with these row ids (the members' own _id, not the track ids).
     */
    public static int removeFromPlaylist(ContentResolver resolver, long[] memberIds, long playlistId) {
        if (memberIds == null || memberIds.length == 0) {
            return 0;
        }
        String[] args = new String[memberIds.length];
        String[] marks = new String[memberIds.length];
        for (int i = 0; i < memberIds.length; i++) {
            args[i] = String.valueOf(memberIds[i]);
            marks[i] = "?";
        }
        int removed = resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members._ID + " IN (" + TextUtils.join(",", marks) + ")", args);
        // The event is posted even when no row matched; only a null or empty id array skips it.
        EventBus.getDefault().post("playslschnged");
        return removed;
    }
}
