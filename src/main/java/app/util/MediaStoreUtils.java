/*
 * Static helpers that query the device media store for audio tracks, albums, artists, genres and
 * playlists, turn the cursors into id arrays, and hand those ids to the bound playback service or
 * to share, delete, edit and ringtone flows. Many track queries build a SQL where string, add a
 * minimum length from getExcludedDuration and NOT LIKE clauses from appendExcludeFilter, then run
 * it through safeQuery, which returns null instead of throwing. Playback calls go through the
 * static musicService field, which MusicServiceConnection sets when a bind from bindMusicService
 * connects and clears on disconnect or when unbindMusicService removes the last binding. While it
 * is null, those helpers do nothing beyond logging or posting a reconnect event. Integer codes
 * select the kind of list: 99 songs, 100 artists, 101 albums, 102 genres, 96 composers and 110
 * years. Sort choices and excluded folders live in shared preferences that the save and toggle
 * methods write and the query methods read.
 */
package app.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.album.ui.PlaylistFragment;
import app.media.IdSet;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.Activity_permission;
import com.music.player.mp3player.white.activity.fayalaccessaudio;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;
import com.music.player.mp3player.white.cutter.AudioEditor;
import media.playback.IMediaPlaybackService;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds only static members, so its static fields are process-wide state: the service proxy, the
 * bindings map, the playlist id table and the formatting buffers are shared by every caller.
 */
@SuppressWarnings({"WeakerAccess", "unused", "StringConcatenationInLoop"})
public class MediaStoreUtils {

    // Proxy to the bound playback service. MusicServiceConnection assigns it on connect and clears
    // it on disconnect, and unbindMusicService clears it when no binding remains; every playback
    // helper reads it and has to cope with null.
    public static IMediaPlaybackService musicService = null;
    // Scratch list filled by addParentFolders. queryMusicFolders clears it before and after each
    // use, so it holds nothing between calls made on one thread.
    public static final ArrayList<String> ancestorFolders = new ArrayList<>();
    // Last service version seen by onServiceConnected. It starts at -1, so the first connection
    // that reports any other version clears the album art cache.
    public static int serviceVersion = -1;
    // Playlist ids in the row order of the dialog built by showPlaylistPicker; slot 0 stays null
    // because that row is the new-playlist entry. PlaylistPickerListener reads slot which, so the
    // array must match the dialog currently open.
    public static Long[] playlistIds = null;


    // Column set for track list cursors. Index 0 is _id and index 6 is _data, and code that reads
    // these cursors by position depends on this order.
    public static final String[] songProjection = {"_id",  "title", "artist", "album_id", "duration", "album", "_data"};
    // Default preferences, loaded lazily by getExcludedDuration on first use and kept for later
    // calls.
    public static SharedPreferences defaultPrefs;
    // Live bindings keyed by the wrapper that bindMusicService created; when it becomes empty,
    // unbindMusicService drops musicService.
    public static final HashMap<Context, MusicServiceConnection> serviceBindings = new HashMap<>();
    // Shared zero-length result for empty or failed id lookups; having no elements, it cannot be
    // changed by whoever receives it.
    public static final long[] emptyLongArray = new long[0];
    // formatBuffer, formatter and formatArgs are reused by formatClock on every call, which resets
    // the buffer length to zero before each format.
    public static final StringBuilder formatBuffer = new StringBuilder();
    public static final Formatter formatter = new Formatter(formatBuffer, Locale.getDefault());
    public static final Object[] formatArgs = new Object[5];
    public static final BitmapFactory.Options rgb565Options = new BitmapFactory.Options();
    public static final BitmapFactory.Options defaultOptions = new BitmapFactory.Options();

    static {
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        // RGB_565 stores two bytes per pixel instead of four, halving the memory of decoded
        // artwork; dithering is turned off, and both option sets get the same settings.
        rgb565Options.inPreferredConfig = Bitmap.Config.RGB_565;
        rgb565Options.inDither = false;
        defaultOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        defaultOptions.inDither = false;
    }

    // The labels pair with cols by index, so both arrays must keep the same order and length.
    // context must be able to show a dialog. Any failure is logged and nothing is shown.
    public static void showTrackInfo(final Context context, Long id) {
        if (id == null) {
            return;
        }
        try {

            String[] cols = new String[]{
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER,
                    MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATA
            };

            String[] labels = new String[]{context.getString(R.string.title), context.getString(R.string.artist),
                    context.getString(R.string.album), context.getString(R.string.composer),
                    context.getString(R.string.year), context.getString(R.string.tracks),
                    context.getString(R.string.location)};

            // The id is appended as a number, so the selection matches one row or none.
            String where = MediaStore.Audio.Media._ID + "=" + id;

            // A failed query yields null and the method then shows nothing.
            Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    StringBuilder builder = new StringBuilder();
                    // The cursor has one column per entry in cols, seven in all, which is also the
                    // number of labels, so labels[index] stays in range.
                    int len = cursor.getColumnNames().length;

                    for (int index = 0; index < len; index++) {
                        // Each line pairs a label with the value at the same column position; a
                        // null value is printed as the text null.
                        builder.append(labels[index] + " : " + cursor.getString(index));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(System.getProperty("line.separator"));
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.MyAlertDialogStyle);
                    // Column 0 is TITLE, so the dialog is titled with the track title.
                    dialogBuilder.setTitle(cursor.getString(0));
                    dialogBuilder.setMessage(builder);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialogBuilder.create().show();
                }

                // The dialog keeps only the built text, so the cursor can be closed right after
                // show.
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    // Returns an open cursor over one track's title, artist, album, year, track, path and album
    // id, or null for a null id or a failed query. The caller must move to the first row and close
    // the cursor.
    public static Cursor queryTrackDetails(Context context, Long id) {
        if (id == null) {
            return null;
        }
        Cursor cursor;

        try {
            String[] cols = new String[]{
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,  MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID};
            String where = MediaStore.Audio.Media._ID + "=" + id;
            cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return cursor;
    }



    // Returns tracks shorter than 60000 ms, that is one minute, outside excluded folders, sorted
    // by lowercase title. Unlike queryAllSongs it applies no IS_MUSIC filter and no minimum
    // duration. The caller closes the cursor; null means the query failed.
    public static Cursor queryShortTracks(Context context) {

        StringBuilder where = new StringBuilder();

        where.append(MediaStore.Audio.Media.DURATION + " < 60000");
        appendExcludeFilter(context, where);

        Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection,
                where.toString(),null, "LOWER(" + MediaStore.Audio.Media.TITLE + ") ");
        return cursor;
    }

    // Broadcasts a media scanner request for one path so the media store picks up the file's
    // current state.
    public static void scanFile(Context context, String filePath) {
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    // Stores the album sort column in the sortstorage file under key_albumsort, which getSortOrder
    // reads for code 101. commit writes before returning.
    public static void saveAlbumSort(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("sortstorage", 0).edit();
            editor.putString("key_albumsort", value).commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Minimum track length in milliseconds. The preference holds seconds, so a stored 30 becomes
    // 30000, which callers compare with the DURATION column in milliseconds. A missing preference
    // or any failure gives 0, which callers treat as no filter.
    public static int getExcludedDuration(Context context)
    {
        try {
            if (defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            return 1000 * defaultPrefs.getInt(context.getResources().getString(R.string.key_excld_sec), 0);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return 0;
    }




    // Stores the song sort column under key_songsort, read by getSortOrder for code 99 and applied
    // by queryAllSongs.
    public static void saveSongSort(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("sortstorage", 0).edit();
            editor.putString("key_songsort", value).commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Converts milliseconds to whole seconds by truncation, so 125999 ms becomes 125 seconds, then
    // formats through formatClock. Any failure gives an empty string.
    public static String formatDuration(Context context, long pDuration) {
        try {
            long seconds = pDuration / 1000;
            return formatClock(context, seconds);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";

    }

    // Compares the hash code of the running package name with a fixed value; another package name
    // gives false unless its hash happens to be equal.
    public static boolean isOriginalPackage(Context context) {
        return (context.getPackageName().hashCode()==1917675509);
    }


    // Replays the current queue with shuffle on. Position -1 skips the resume check in playTracks;
    // with no service the call throws inside the try and is only logged.
    public static void shuffleQueue(Context context) {
        try {
            playTracks(context,musicService.getQueue(), -1,true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Adds path to the excluded folder list if absent, or removes it if present, then rewrites the
    // whole list as one delimited string. Paths compare as exact strings, so /a and /a/ are
    // different entries.
    public static void toggleExcludedDir(Context context, String path) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> excludedDirs = getExcludedDirs(context);
        if (excludedDirs != null) {
            if (excludedDirs.contains(path)) {
                excludedDirs.remove(path);
            } else {
                excludedDirs.add(path);
            }
        } else {
            excludedDirs = new ArrayList<>();
            excludedDirs.add(path);
        }
        StringBuilder stringBuilder = new StringBuilder();
        int size = excludedDirs.size();
        // The delimiter goes only between entries: for [/a, /b] the stored string is /a, the
        // delimiter, then /b, and a single entry is stored bare.
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                stringBuilder.append(excludedDirs.get(i));
            } else {
                stringBuilder.append(excludedDirs.get(i));
                stringBuilder.append("\u00f3\u0178");
            }
        }
        // This is the key getExcludedDirs parses, so every query built with appendExcludeFilter
        // after this sees the change.
        defaultSharedPreferences.edit().putString("key_exclud_dir", stringBuilder.toString()).commit();
    }

    // Lists every folder that holds a track plus all ancestors of those folders, each once, in
    // first-seen order. A track at /s/M/a.mp3 adds /s/M, then /s and the empty string from
    // addParentFolders. No rows or a failed query return null.
    public static ArrayList<String> queryMusicFolders(Context context) {
        ArrayList<String> arrayList = null;
        final String[] projection = new String[]{MediaStore.Audio.Media.DATA};
        Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            arrayList = new ArrayList<>();
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                try {
                    // getParent is null for a path with no separator, and such rows are skipped; a
                    // null path throws and the row is only logged.
                    String parent = new File(cursor.getString(0)).getParent();
                    if (!(parent == null || arrayList.contains(parent))) {
                        arrayList.add(parent);
                        // ancestorFolders is a shared scratch list that addParentFolders fills, so
                        // it is cleared before and after each use.
                        ancestorFolders.clear();
                        addParentFolders(parent);
                        if (ancestorFolders != null) {
                            for (String ancestor : ancestorFolders) {
                                if (!arrayList.contains(ancestor)) {
                                    arrayList.add(ancestor);
                                }
                            }
                            ancestorFolders.clear();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The move happens outside the try, so a row that fails still advances the loop.
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }

    // Parses the excluded folder list written by toggleExcludedDir. Returns null when the key was
    // never written, and otherwise a new list the caller may change freely.
    public static ArrayList<String> getExcludedDirs(Context context) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> excludedDirs = null;
        StringTokenizer stringTokenizer;
        try {
            String string = defaultSharedPreferences.getString("key_exclud_dir", null);
            if (string == null) {
                return null;
            }
            // StringTokenizer splits on each character of the delimiter string and skips empty
            // tokens, so adjacent separators give no blank entries.
            stringTokenizer = new StringTokenizer(string, "\u00f3\u0178");
            excludedDirs = new ArrayList<>();
            int tokenCount = stringTokenizer.countTokens();
            for (int i = 0; i < tokenCount; i++) {
                if (stringTokenizer.hasMoreTokens()) {
                    excludedDirs.add(stringTokenizer.nextToken());
                }
            }
        } catch (Exception ignored) {
        }
        return excludedDirs;
    }

    // Returns music rows (IS_MUSIC=1) longer than the minimum duration, outside excluded folders,
    // sorted by the saved song order. The caller owns the cursor; null means the query failed.
    public static Cursor queryAllSongs(Context context){
        StringBuilder where = new StringBuilder();
        int duration_int = getExcludedDuration(context);

        if (duration_int > 0) {
            where.append(MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND "
                    + MediaStore.Audio.Media.DURATION + " > " + duration_int);
        } else {
            where.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
        }

        // Code 99 reads key_songsort, falling back to the title column.
        String sort_by_type = getSortOrder(context, 99);

        // Date added and duration sort newest and longest first; title and title key sort
        // case-insensitively through LOWER. Any other saved value is used as stored, ascending.
        if (sort_by_type.equals(MediaStore.Audio.Media.DATE_ADDED) || sort_by_type.equals(MediaStore.Audio.Media.DURATION)) {
            sort_by_type += " DESC ";

        } else if (sort_by_type.equals(MediaStore.Audio.Media.TITLE_KEY)
                || sort_by_type.equals(MediaStore.Audio.Media.TITLE)) {
            sort_by_type = "LOWER(" + sort_by_type + ") ";
        }

        appendExcludeFilter(context, where);

        Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection,
                where.toString(), null, sort_by_type);

        if (cursor != null) {

            return cursor;
        }

        return null;
    }



    // Returns the member tracks of one genre, sorted by title key. Rows with an empty title and,
    // when a minimum is set, tracks not longer than it are dropped; no excluded-folder filter
    // applies. The resolver is called directly, so a provider exception reaches the caller.
    public static Cursor queryGenreMembers(Context context, long id) {

        StringBuilder where = new StringBuilder();

        int duration_int = getExcludedDuration(context);

        // The duration clause ends with AND so the title clause can follow in either case; a
        // minimum of 30000 gives duration > 30000 AND title !=''.
        if (duration_int > 0) {

            where.append(MediaStore.Audio.Media.DURATION + " > " + duration_int + " AND ");
        }

        where.append(MediaStore.Audio.Media.TITLE + " !=''");

        return context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", id), songProjection,
                where.toString(), null, MediaStore.Audio.Media.TITLE_KEY);
    }




    // Returns the ids of all members of a genre in provider order, with no duration or folder
    // filter; a null cursor yields the shared empty array.
    public static long[] getGenreSongIds(Context context, long id) {
        String[] idProjection = {MediaStore.Audio.Media._ID};
        Uri tracksInGenreUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
        Cursor idCursor = context.getContentResolver().query(
                tracksInGenreUri,
                idProjection,
                null,
                null,
                null);
        if (idCursor != null) {
            int idIndex = 0;
            // The array is sized from the row count first and then filled by walking the cursor
            // once from the first row, so an empty genre gives a zero-length array.
            long[] ids = new long[idCursor.getCount()];
            idCursor.moveToFirst();

            try {
                idIndex = idCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException e) {
                idIndex = idCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }

            for (int i = 0; i < ids.length; i++) {
                ids[i] = idCursor.getLong(idIndex);
                idCursor.moveToNext();
            }

            idCursor.close();

            return ids;
        }

        return emptyLongArray;
    }


    // Tests for an exact entry in the excluded list; a file inside an excluded folder does not
    // match unless its path equals a stored entry.
    public static boolean isExcludedDir(Context context, String filePath) {
        if (filePath != null) {
            ArrayList<String> all_dirs = getExcludedDirs(context);
            if (all_dirs != null && all_dirs.contains(filePath)) {
                return true;
            }
        }
        return false;
    }

    /*
   *If audio service is available and actually playing
   */
    public static boolean isServicePlaying(){
        // Any exception from the remote call counts as not playing.
        if (musicService != null) {
            try {
                if (musicService.isPlaying()) {
                    return true;
                }

            } catch (Exception ex) {
            }
        }

        return false;
    }

    // Returns the file path stored for a track id, or null when the id has no row or the query
    // failed. The cursor is closed on every path.
    public static String getTrackPath(Context context, long id) {

        String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };

        String where = MediaStore.Audio.Media._ID + "=" + id;

        Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                where, null, null);
        String result = null;

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    // Picks the short format under 3600 seconds and the long one otherwise, and fills five
    // arguments: hours, total minutes, minutes within the hour, total seconds and seconds within
    // the minute. For 3725 seconds they are 1, 62, 2, 3725 and 5; which of them appear depends on
    // the format strings.
    static public String formatClock(Context context, long seconds){

        String durationFormat = context.getString(seconds < 3600? R.string.durationformatshort: R.string.durationformatlong);
        formatBuffer.setLength(0);
        formatArgs[0] = seconds / 3600;
        formatArgs[1] = seconds / 60;
        formatArgs[2] = (seconds / 60) % 60;
        formatArgs[3] = seconds;
        formatArgs[4] = seconds % 60;
        return formatter.format(durationFormat, formatArgs).toString();
    }

    // Clears the queue only when getAudioId() is not -1. Errors are logged.
    static public void stopIfActive(){
        try {
            if (musicService != null) {
                if (musicService.getAudioId() != -1) {
                    musicService.clearQueue();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    // Pauses only when the service reports that it is playing; a missing service does nothing and
    // a remote error is logged.
    static public boolean pausePlayback() {
        if (musicService != null) {
            try {
                if (musicService.isPlaying()) {
                    musicService.pause();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return false;
    }

    // Decodes the bundled default cover at ARGB_8888, unlike the RGB_565 options used for album
    // art.
    public static Bitmap loadDefaultArt(Context contxt){

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return  BitmapFactory.decodeStream( contxt.getResources().
                openRawResource(R.drawable.music_default_sml), null, options);
    }



    // Returns tracks added within the last numweeks weeks, newest first. DATE_ADDED holds seconds,
    // so the cutoff is the current time in seconds minus the window. Duration and excluded-folder
    // filters apply; the caller owns the cursor.
    public static Cursor queryRecentlyAdded(Context context){

        StringBuilder where = new StringBuilder();
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),0);
        // A week is 7 * 24 * 3600 = 604800 seconds, so the default of 2 weeks gives a window of
        // 1209600 seconds.
        int windowSeconds = pref.getInt("numweeks", 2) * (7 * (24 * (3600)));

        where.append(MediaStore.Audio.Media.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - windowSeconds));

        int duration_int = getExcludedDuration(context);

        if (duration_int > 0){
            where.append(" AND " + MediaStore.Audio.Media.DURATION + " > " + duration_int);
        }

        appendExcludeFilter(context, where);

        Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection,
                where.toString(), null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        return cursor;
    }


    // Stores the artist sort column under key_artistsort, read by getSortOrder for code 100.
    public static void saveArtistSort(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("sortstorage", 0).edit();
            editor.putString("key_artistsort", value).commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    // Returns ids of music tracks whose composer (code 96) or year (code 110) equals any of the
    // filter values, outside excluded folders and above the minimum duration. A null filter gives
    // the shared empty array.
    public static long[] queryIdsByTypeNames(Context context, String[] filter, int queryFor) {

        if (filter == null)
            return emptyLongArray;

        StringBuilder where = new StringBuilder();

        switch (queryFor) {
            // One placeholder per filter value, so three values give composer IN (?,?,?); the
            // values themselves are bound as selection arguments below.
            case 96:
                where.append(MediaStore.Audio.Media.COMPOSER + " IN (" + TextUtils.join(",", Collections.nCopies(filter.length, "?")) + ")");
                break;

            case 110:
                where.append(MediaStore.Audio.Media.YEAR + " IN (" + TextUtils.join(",", Collections.nCopies(filter.length, "?")) + ")");
                break;
        }


        int duration_int = getExcludedDuration(context);


        // The IS_MUSIC clause starts with AND, so a column clause must already be in where.
        if (duration_int > 0) {
            where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                    + MediaStore.Audio.Media.DURATION + " > " + duration_int);
        } else {
            where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0");
        }


        final String[] projection = new String[]{MediaStore.Audio.Media._ID};

        appendExcludeFilter(context,where);


        Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                where.toString(), filter, null);

        if (cursor != null) {
            int mIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            long[] array = new long[cursor.getCount()];

            // A cursor with no rows is closed and the shared empty array is returned.
            if (cursor.moveToFirst()) {
                for (int index = 0; index < array.length; index++) {
                    array[index] = cursor.getLong(mIndex);
                    cursor.moveToNext();
                }

                cursor.close();
                return array;
            }
            cursor.close();
        }

        return emptyLongArray;
    }





    // Returns the track ids of a playlist in play order, or the ids of recently added tracks for
    // the special RECENTLY_ADDED_ID. The recent branch uses the same numweeks window as
    // queryRecentlyAdded, but no duration or folder filter, and sorts by title key.
    public static long[] getPlaylistTrackIds(Context context, long id) {

        Cursor cursor = null;


        if (id == PlaylistFragment.RECENTLY_ADDED_ID) {
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),0);
            int windowSeconds = pref.getInt("numweeks", 2) * (7 * (24 * (3600)));

            final String[] projection = new String[]{MediaStore.Audio.Media._ID};

            String where = MediaStore.Audio.Media.DATE_ADDED
                    + ">" + (System.currentTimeMillis() / 1000 - windowSeconds);

            cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    where, null, MediaStore.Audio.Media.TITLE_KEY);

        } else {

            // Playlist member rows carry the track id in AUDIO_ID, which is why readIds looks for
            // that column first.
            final String[] projection = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID};

            cursor = safeQuery(context, MediaStore.Audio.Playlists.Members.getContentUri("external",id), projection,
                     null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);

        }


        if (cursor != null) {
            // readIds takes AUDIO_ID when present and _ID otherwise, so it handles both
            // projections built above.
            long ids[] = readIds(cursor);
            cursor.close();
            return ids;
        }

        return emptyLongArray;


    }

    // Returns defaultValue when the key is missing, holds null, or reading it throws, as it does
    // when the key stores a non-string type.
    public static String getStringPref(SharedPreferences prefs, String key, String defaultValue) {
        String strValue;

        try {
            strValue = prefs.getString(key, null);
            if (strValue == null) {
                return defaultValue;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultValue;
        }
        return strValue;
    }

    // Builds an artist | album line, returning just one side when the other is null, empty or
    // <unknown>, and an empty string when both are null or both are <unknown>.
    public static String buildSubtitle(String artist, String album) {
        // Don't allow null strings
        if (artist == null && album == null) {
            return "";
        } else if (artist == null) {
            return album;
        } else if (album == null) {
            return artist;
        }

        if(artist.length() <1){
            return album;
        }
        if(album.length() <1){
            return artist;
        }
        if(artist.equals("<unknown>") && album.equals("<unknown>")){
            return "";

        }else if(artist.equals("<unknown>")){
            return album;
        }else if(album.equals("<unknown>")){
            return artist;
        }

        // Each side may keep 15 characters plus whatever a short album leaves unused. Album Pop (3
        // characters) gives 15 + 12 = 27, so only an artist over 27 characters is cut to 27
        // followed by two dots.
        int count = 15;
        if(album.length() < 15){
            count += (15 - album.length());
        }

        if (artist.length() > count) {
            artist = (artist.substring(0, count) + "..");
        }
        if (album.length() > count) {
            album = (album.substring(0, count) + "..");
        }
        return artist + " | " + album;
    }




    // Formats the merge_string resource with strOne and strTwo as its two arguments.
    static public final String formatMergeString(final Context context, final String strOne, final String strTwo) {
        final String mergeString = context.getResources().getString(R.string.merge_string);
        return String.format(mergeString, strOne, strTwo);
    }




    // Lists the tracks in the file's folder and below, sorted by path, and finds the file's
    // position among them. The index stays -1 when no row has the file's exact path; a missing
    // file or no rows gives null ids and index 0.
    public static IdSet findTrackPosition(Context context, File file){


        if (!file.exists()) {
            return new IdSet(null, 0);
        }

        String parentPath = file.getParent();
        String selectPath = file.getAbsolutePath();

        IdSet idSet;
        int index = -1;
        long[] ids = null;

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.DATA + " LIKE ? ");

        appendExcludeFilter(context, where);

        file.getAbsolutePath();

        Uri mediaStoreQueryUri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The pattern parent/% also matches files in subfolders, and rows in excluded folders are
        // removed by the clause appended above.
        Cursor cursor = context.getContentResolver().query(mediaStoreQueryUri, new String[] { MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA}, where.toString(), new String[] { parentPath + "/%"}, MediaStore.Audio.Media.DATA);

        try {
            if(cursor == null || cursor.getCount() == 0){
                return new IdSet(null, 0);
            }


            int total_count =cursor.getCount();
            List<Long> idList = new ArrayList<>();
            for (int count=0; count < total_count; count++) {
                // The cursor starts before the first row, so moving next first lands on row 0.
                cursor.moveToNext();

                File rowFile = new File(cursor.getString(1));
                if(selectPath.equals(rowFile.getAbsolutePath())){
                    // Both sides are absolute paths, so the index equals this row's position in
                    // the path-sorted list.
                    index = count;
                }

                idList.add(cursor.getLong(0));
            }

            ids = new long[idList.size()];
            for (int count = 0; count < idList.size(); count++) {
                ids[count] = idList.get(count);
            }
            idSet = new IdSet(ids, index);

        }finally {
           if(cursor != null){
               cursor.close();
           }
        }
        return idSet;
    }




    // Broadcasts a scan request for a single file so the media store indexes it; any failure is
    // logged.
    public static void notifyFileAdded(Context context, File file) {

        try{
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Returns the ids of tracks whose stored path equals one of paths, bound as arguments. Paths
    // in excluded folders or not in the store are dropped and no sort order is requested, so the
    // result may be shorter than paths and need not follow their order.
    public static long[] queryIdsByPaths(Context context, String[] paths) {
        if (paths == null)
            return emptyLongArray;

        if (paths.length < 1)
            return emptyLongArray;

        try{
            StringBuilder where = new StringBuilder();
            where.append(MediaStore.Audio.Media.DATA + " IN ("
                    + TextUtils.join(",", Collections.nCopies(paths.length, "?")) + ")");


            Uri mediaStoreQueryUri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            appendExcludeFilter(context, where);
            Cursor c= context.getContentResolver().query(mediaStoreQueryUri, new String[]{MediaStore.Audio.Media._ID},
                    where.toString(), paths, null);

            // A null cursor returns null here, while null or empty input returns the shared empty
            // array.
            if(c == null){
                return null;
            }

            long[] ids = new long[c.getCount()];
            c.moveToFirst();
            int index = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

            for(int i = 0; i< ids.length; i++){
                ids[i] = c.getLong(index);
                c.moveToNext();
            }

            c.close();

            return ids;

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return emptyLongArray;
    }

    // Each prefix becomes "DATA LIKE '<prefix>/%'" joined by OR, sorted by path. Example for /a
    // and /b: (DATA LIKE '/a/%' OR DATA LIKE '/b/%'), so the filters below apply to all.
    public static long[] queryIdsByPathPrefixes(Context context, String[] pathPrefixes) {
        long[] emptyList = emptyLongArray;
        Cursor cursor = null;

        StringBuilder where = new StringBuilder("(");

        if (pathPrefixes == null)
            return emptyList;

        if (pathPrefixes.length < 1)
            return emptyList;

        for (int index = 0; index < pathPrefixes.length; index++) {
            where.append(MediaStore.Audio.Media.DATA + " LIKE ");
            // appendEscapedSQLString wraps the prefix in single quotes and doubles any quote
            // inside; the closing quote is then removed so /% sits inside the literal, turning
            // /a's into '/a''s/%'.
            DatabaseUtils.appendEscapedSQLString(where, pathPrefixes[index]);
            where.deleteCharAt(where.length()-1);
            where.append("/%'");

            // OR goes between prefixes only, never after the last one.
            if (pathPrefixes.length > 1 && index < pathPrefixes.length - 1) {
                where.append(" OR ");
            }
        }
        where.append(")");

        appendExcludeFilter(context, where);

        int duration_int = getExcludedDuration(context);

        if(duration_int > 0){
            where.append("  AND " + MediaStore.Audio.Media.DURATION + " > " + duration_int);
        }

        Uri mediaStoreQueryUri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows come sorted by full path, so tracks of one folder stay together in the id array.
        cursor = context.getContentResolver().query(mediaStoreQueryUri, new String[] {MediaStore.Audio.Media._ID},
                where.toString(), null, MediaStore.Audio.Media.DATA);

        if (cursor != null) {
            int idIndex = 0;
            long[] ids = new long[cursor.getCount()];

            // On an empty cursor the array has length zero and the loop below reads nothing.
            cursor.moveToFirst();
            try {
                idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException e) {
                idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }


            for (int i = 0; i < ids.length; i++) {
                ids[i] = cursor.getLong(idIndex);
                cursor.moveToNext();
            }

            cursor.close();
            return ids;
        }
        return emptyList;
    }

    // Ids of music tracks in one album, ordered by track, with albumId bound as text. An album
    // with no rows gives a zero-length array.
    public static long[] queryAlbumTrackIds(Context context, String albumId){

        String where;

        Cursor cursor;

        String[] idProjection = {MediaStore.Audio.Media._ID };

        int duration_int = getExcludedDuration(context);

        StringBuilder whereVal = new StringBuilder();

        // Both branches bind albumId to the single placeholder; only the duration clause differs.
        if (duration_int > 0) {
            whereVal.append(MediaStore.Audio.Media.ALBUM_ID + "=?" + " AND "
                    + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                    + MediaStore.Audio.Media.DURATION + " > " + duration_int);
        } else {
            whereVal.append(MediaStore.Audio.Media.ALBUM_ID + "=?" + " AND "
                    + MediaStore.Audio.Media.IS_MUSIC + " != 0");
        }

        appendExcludeFilter(context, whereVal);

        cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idProjection,
                whereVal.toString(), new String[]{albumId}, MediaStore.Audio.Media.TRACK + " COLLATE NOCASE ");

        if (cursor != null ) {
            int idIndex;
            long[] ids = new long[cursor.getCount()];


             if(cursor.moveToFirst()){

                 try {
                     idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                 } catch (IllegalArgumentException e) {
                     idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                 }

                 for (int index = 0; index < ids.length; index++) {
                     ids[index] = cursor.getLong(idIndex);
                     cursor.moveToNext();
                 }
             }

            cursor.close();
            return ids;
        }

        return emptyLongArray;
    }



    // Reads the saved sort column for songs (99), artists (100) or albums (101), falling back to
    // title, artist and album. Any other code, or a failure, returns null.
    public static String getSortOrder(Context context, int queryFor) {
        String  sortType = null;

        try {

            SharedPreferences pref = context.getSharedPreferences("sortstorage", 0);

            switch (queryFor) {
                case 99:
                    sortType = pref.getString("key_songsort", MediaStore.Files.FileColumns.TITLE);
                    break;

                case 100:

                    sortType = pref.getString("key_artistsort", MediaStore.Audio.Artists.ARTIST);
                    break;


                case 101:
                    sortType = pref.getString("key_albumsort",MediaStore.Audio.Albums.ALBUM);

                    break;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }


        return sortType;
    }



    // Maps a content URI or a file path to the file path the media store holds. Null input, no
    // match or any error returns an empty string.
    public static String resolveTrackPath(Context context, String trackPath)
    {
        String path = "";
        if (trackPath == null)
        {
            return path;
        }

        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        String where;
        String[] selectionArgs;
        // The id is requested as audio._id under the alias _id; only column 1, the path, is read
        // below.
        String[] projection = new String[] {
                "audio" + "." + "_id AS _id",
                MediaStore.Audio.Media.DATA
        };


        if (trackPath.startsWith("content://media/")) {
            uri = Uri.parse(trackPath);
            where = null;
            selectionArgs = null;
        } else {
            // For a file path, getContentUriForPath picks the volume, and DATA must equal the path
            // exactly.
            uri = MediaStore.Audio.Media.getContentUriForPath(trackPath);
            where = MediaStore.Audio.Media.DATA + "=?";
            selectionArgs = new String[] { trackPath };
        }
        try {
            cursor = resolver.query(uri, projection, where, selectionArgs, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToNext();
                path = cursor.getString(1);

            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }


    // Removes queue entries from 0 to Integer.MAX_VALUE, a range that covers any queue length. A
    // missing service or remote error is ignored.
    public static void removeQueueItems(){
        try {
            musicService.removeTracks(0, Integer.MAX_VALUE);
        }catch (Exception ignored){

        }
    }

    // Returns the absolute paths of the given track ids whose files still exist. Null or empty
    // input, a failed query or no rows give null; no sort order is requested, so paths need not
    // follow the order of trackIDs.
    public static ArrayList<String> getFilePaths(Context context, long[] trackIDs){
        if( trackIDs == null)
            return null;

        if(trackIDs.length < 1)
            return null;

        Cursor cursor;
        ArrayList<String> filePaths= null;

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Files.FileColumns._ID + " IN (");

        // Ids are numeric, so they are written straight into the IN list: [4, 9] gives _id IN
        // (4,9).
        for(int index = 0; index < trackIDs.length; index++)
        {
            where.append(trackIDs[index]);
            if(index < trackIDs.length-1){
                where.append(",");
            }
        }

        where.append(")");

        cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA},
                where.toString(), null, null);

        if(cursor == null || !cursor.moveToFirst())
        {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        filePaths = new ArrayList<>();

        int count = cursor.getCount();

        for(int row =0; row< count; row++){

        try{
            File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            // Rows whose file is gone are skipped without notice.
            if(file.exists()){
                filePaths.add(file.getAbsolutePath());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
            cursor.moveToNext();

        }

        cursor.close();

        return filePaths;
   }


    // Shares up to the first 500 existing files of a playlist through a multi-item send chooser.
    // Member rows come in play order, and files are exposed as FileProvider URIs under the app's
    // provider authority.
    public static void shareSinglePlaylist(Activity activity,Long id) {

        Cursor cursor = null;


            cursor = MediaStoreUtils.safeQuery(activity,MediaStore.Audio.Playlists.Members.getContentUri("external",id),
                    new String[]{MediaStore.Audio.Playlists.Members.DATA}, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);

            int count =0;

            int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA);

            ArrayList<Uri> uris = new ArrayList<>();

            if (! cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            count = cursor.getCount();
            // At most 500 rows are read, so a larger playlist shares only its first 500 tracks.
            if (count > 500){
                count = 500;
            } else {
                count = cursor.getCount();
            }

            for (int index = 0; index < count; index++) {

                try{
                    File file = new File(cursor.getString(nameColumnIndex));

                    if(file.exists()){
                        uris.add(FileProvider.getUriForFile(activity, "com.music.player.mp3player.white.provider", file));
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                cursor.moveToNext();
            }
            cursor.close();


        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        // The wildcard type lets any receiver that accepts multiple streams appear in the chooser.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send)));

    }


    // Shares the files of audio or video ids as FileProvider URIs. A single file goes out with a
    // plain send and any other count with a multi-send. Null or empty ids, a failed query or no
    // rows return without showing anything.
    public static void shareTracks(Context context, long[] ids, boolean isVid){
        if (ids == null) {
            return;
        }
        if (ids.length < 1) {
            return;
        }

        Uri mediaStoreQuery = null;

        // With isVid the video table is queried, yet the path is read through the audio DATA
        // constant, which names the same _data column.
        if(isVid) {
            mediaStoreQuery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        }else{
             mediaStoreQuery = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor;
        ArrayList<Uri> uris= null;

        StringBuilder where = new StringBuilder();
        where.append(BaseColumns._ID + " IN (");

        for(int index = 0; index < ids.length; index++)
        {
            where.append(ids[index]);
            if(index < ids.length-1){
                where.append(",");
            }
        }
        where.append(")");


        cursor = safeQuery(context,mediaStoreQuery, new String[]{MediaStore.Audio.Media.DATA},
                where.toString(), null, null);

        if(cursor == null || !cursor.moveToFirst())
        {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

         uris = new ArrayList<>();

        int count = cursor.getCount();

        for(int row =0; row< count; row++){

            try{
                File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                if(file.exists()){
                    String authority = "com.music.player.mp3player.white.provider";
                    uris.add(FileProvider.getUriForFile(context, authority, file));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            cursor.moveToNext();

        }

        cursor.close();

        Intent shareIntent = new Intent();
        // The subject and text combine the videoplr_desc string with a package name read from
        // default preferences under video_plyr_key, with a fixed fallback when it is unset.
        String videoPlayerPackage =  PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.video_plyr_key), "uplayer.video.player");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.videoplr_desc) + " https://play.google.com/store/apps/details?id=" + videoPlayerPackage);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.videoplr_desc) + " https://play.google.com/store/apps/details?id=" + videoPlayerPackage);

        // One URI goes in EXTRA_STREAM as a single item; otherwise the whole list goes in as an
        // array list.
        if(uris.size() == 1) {


                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

        } else {

            shareIntent.setType("*/*");
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The read grant lets the chosen app open the FileProvider URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));

    }


    // Returns the _ID strings of artist (100) or album (101) rows at the selected adapter
    // positions, in selection order, so adapter positions must equal cursor rows. Any other code
    // reads column 0; null input or any failure returns null.
    public static String[] getStringColumnForPositions(Cursor data, List<Integer> selectedAdapterPositions, int which) {
        if (data == null || selectedAdapterPositions == null) {
            return null;
        }
        try {
            int numPositions = selectedAdapterPositions.size();

            String[] positions = new String[numPositions];
            data.moveToFirst();

            int index = 0;

            switch (which) {
                case 100:

                    index = data.getColumnIndex(MediaStore.Audio.Artists._ID);
                    break;


                case 101:
                    index = data.getColumnIndex(MediaStore.Audio.Albums._ID);
                    break;

            }

            for (int position = 0; position < numPositions; position++) {

                // A position past the end leaves the cursor off any row, so getString throws and
                // the whole call returns null.
                data.moveToPosition(selectedAdapterPositions.get(position));
                positions[position] = data.getString(index);
            }
            return positions;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Returns ids of tracks by any of the given artists (100) or albums (101), outside excluded
    // folders. Each id gets its own placeholder and is bound as an argument; no IS_MUSIC or
    // duration filter applies here.
    public static long[] queryIdsByArtistOrAlbum(Context context,String[] ids, int type){

        if (ids == null) {
            return emptyLongArray;
        }

        StringBuilder where = new StringBuilder();

        switch (type) {
            case 100:

                where.append(MediaStore.Audio.Media.ARTIST_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")");
                break;


            case 101:
                where.append(MediaStore.Audio.Media.ALBUM_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")");
                break;

        }

        final String[] projection = new String[]{MediaStore.Audio.Media._ID};

        appendExcludeFilter(context, where);

        Cursor cursor = safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                where.toString(), ids, null);

        if (cursor != null) {
            int mIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            long array[] = new long[cursor.getCount()];
            if (cursor.moveToFirst()) {
                for (int index = 0; index < array.length; index++) {
                    array[index] = cursor.getLong(mIndex);
                    cursor.moveToNext();
                }

                cursor.close();
                return array;
            }
            cursor.close();
        }
        return emptyLongArray;
    }



    // Returns artist, title and path in slots 0, 1 and 2. When the id has no row or the query
    // fails, all three stay null; editTrack checks slot 2 for that.
    public static String[] getTrackInfo(Context context, long trackId) {
        String[] trackInfo =  new String[3];
        String where;
        Cursor cursor;
        String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };

        where = MediaStore.Audio.Media._ID + "=" + trackId;

        cursor =   safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    trackInfo[0] = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));

                    trackInfo[1] = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));

                    trackInfo[2] = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));


                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return trackInfo;
    }


    // Reads the _ID of each selected cursor position in selection order. Null input or any
    // failure, such as a position past the end, returns the shared empty array.
    public static long[] getIdsForPositions(FragmentActivity activity, Cursor cursor, List<Integer> mSelectedPositions) {
        try {

            if (cursor == null || mSelectedPositions == null)
                return emptyLongArray;

            int count = mSelectedPositions.size();
            long ids[] = new long[count];

            cursor.moveToFirst();
            int idIndex = 0;

            try {
                idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException ex) {
                idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }


            for (int index = 0; index < count; index++) {
                cursor.moveToPosition(mSelectedPositions.get(index));
                ids[index] = cursor.getLong(idIndex);

            }

            return ids;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return emptyLongArray;
    }


    // Appends every ancestor of path to ancestorFolders, nearest first, recursing once per slash.
    // For an absolute path the last entry is "". Callers own clearing the list.
    public static void addParentFolders(String path){

        if(path == null){
            return;
        }

        int lastIndex =  path.lastIndexOf("/");

        if(lastIndex != -1){
            String newPath = path.substring(0,lastIndex);
            ancestorFolders.add(newPath);
            addParentFolders(newPath);
        }

    }

    // Asks the service to drop every queue entry whose id is in ids; without a service it returns,
    // and remote errors are ignored.
    public static void removeFromQueue(long[] ids) {
        try{
            if (musicService == null){
                return;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        try {
            musicService.removeAudioIds(ids);

        } catch (Exception ignored) {
        }
    }

    // Returns song rows for the given ids sorted by duration, shortest first, or null for null or
    // empty input or a failed query. No folder or duration filter applies.
    public static Cursor queryTracksByIds(Context context, Long[] trackIDs){
        Cursor cursor = null;

        if( trackIDs == null)
            return null;

        if(trackIDs.length < 1)
            return null;

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media._ID + " IN (");

        for(int index = 0; index < trackIDs.length; index++)
        {
            where.append(trackIDs[index]);
            if(index < trackIDs.length-1){
                where.append(",");
            }
        }

        where.append(")");


        cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection, where.toString(),
                null, MediaStore.Audio.Media.DURATION);

        return cursor;
    }

    /**
     * @param action The action to run
     * @param ids The items to run it on
     */
    public static void performAction(final Context context, final long[] ids, int action, boolean isVideo, final ActionCallback callback) {
        // Null ids return without calling the callback, while an empty array calls it and shows
        // the empty playlist message.
        if (ids == null) {
            return;
        }

        if (ids.length < 1) {
            if(callback != null) {
                callback.onComplete();
            }
            Toast.makeText(context,context.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
            return;
        }

        // Each action has two ids, one per menu set, handled the same way. 3 and 2 are the codes
        // handed to enqueueTracks for add to queue and play next. An id matching no case does
        // nothing and skips the callback.
        switch (action) {
            case R.id.acti_action_addtoplaylist:
            case R.id.action_addtoplaylist: {
                MediaStoreUtils.showPlaylistPicker(context, ids);
                if(callback != null) {
                    callback.onComplete();
                }
                break;
            }

            case R.id.acti_action_addtoqueue:
            case R.id.action_addtoqueue: {
                MediaStoreUtils.addToQueue(context, ids, 3);
                if(callback != null) {
                    callback.onComplete();
                }
                break;
            }

            case R.id.acti_action_playnextc:
            case R.id.action_playnextc: {
                MediaStoreUtils.addToQueue(context, ids, 2);
                if(callback != null) {
                    callback.onComplete();
                }
                break;
            }


            case R.id.acti_action_playselecd:
            case R.id.action_playsel: {

                // Playback is posted to the current thread's looper, so it runs after the caller
                // returns, and the callback fires only once playTracks has run.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                    MediaStoreUtils.playTracks(context, ids,0,false);
                    if(callback != null) {
                        callback.onComplete();
                    }
                    }
                });

                break;
            }


            case R.id.acti_action_shareslctd:
            case R.id.action_shareslctd: {
                MediaStoreUtils.shareTracks(context,ids,isVideo);
                if(callback != null) {
                    callback.onComplete();
                }
                break;
            }


            case R.id.acti_action_delete:
            case R.id.action_delete: {
                // deleteTracks starts an activity for a result, so context must be an Activity for
                // this action.
                MediaStoreUtils.deleteTracks((Activity) context,ids);
                if(callback != null) {
                    callback.onComplete();
                }
                break;
            }


        }
    }



    // Appends AND and one NOT LIKE clause per excluded folder, joined by AND, so where must
    // already hold a condition. Folders /a and /b add AND _data NOT LIKE '/a/%' AND _data NOT LIKE
    // '/b/%'; with no stored folders where is left unchanged.
    public static void appendExcludeFilter(Context mCtxt,StringBuilder where)
    {
        ArrayList<String> values = getExcludedDirs(mCtxt);

        String[] _filters = null;

        int count = 0;

        int newCount = 0;

        if(values !=null && values.size() > 0)
          {
            try {
                _filters = new String[values.size()];

                for (int i = 0; i < _filters.length; i++) {
                    _filters[i] = values.get(i);
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if(_filters != null){
            newCount = _filters.length;
        }

        if(_filters != null && newCount > 0) {
            {
                count = newCount;
                where.append(" AND ");
                for (int index = 0; index < count; index++) {
                    where.append(MediaStore.Audio.Media.DATA + " NOT LIKE ");
                    // The closing quote from escaping is removed so /% lands inside the literal;
                    // only paths below the folder match, not the folder path itself.
                    DatabaseUtils.appendEscapedSQLString(where,_filters[index]);
                    where.deleteCharAt(where.length()-1);
                    where.append("/%'");
                    if(count > 1) {
                        if (index < count - 1) {
                            where.append(" AND ");
                        }
                    }
                }
            }
        }

    }



    // Reads the _ID of every row from the first one into an array and leaves the cursor open. A
    // null cursor or any failure gives the shared empty array.
    public static long[] cursorToIds(Context context, Cursor cursor){

        try {
            if (cursor == null)
                return emptyLongArray;

            int mIndex = 0;
            long array[] = new long[cursor.getCount()];
            cursor.moveToFirst();

            try {
                mIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            } catch (IllegalArgumentException ex) {
                mIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }

            for (int index = 0; index < array.length; index++) {
                array[index] = cursor.getLong(mIndex);
                cursor.moveToNext();
            }

            return array;

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return emptyLongArray;
    }


    // Looks up a track and either opens a web search for its lyrics (action 104) or offers a media
    // search chooser. The query is the title followed by artist and album, each left out when it
    // is <unknown>; a null id or missing row does nothing.
    public static void searchTrack(Context context, Long songID, int action){

        if (songID == null) {
            return;
        }

        try {
            Intent intent;
            String query;
            Cursor cursor;

            String[] columns = new String[]{MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR};

            String where = MediaStore.Audio.Media._ID + "=" + songID;

            cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, null, null);

            if(cursor == null){
                return;
            }

            if(!cursor.moveToFirst()){
                cursor.close();
                return;
            }

            intent =  new Intent();
            intent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
            // The new-task flag lets the chooser start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String title = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));

            String artist = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));

            String album = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM));

            query  = title;

            if(!"<unknown>".equals(artist)){
                query  += " " +  artist;
                intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
            }

            if(!"<unknown>".equals(album)) {
                query  += " " + album;
                intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM,album);
            }

            // The focus extra tells search handlers to look for audio.
            intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
            String prompt =  context.getString(R.string.search) + " " +  title;


            if(action ==  104 ){
                try {
                    // The query and the word lyrics are appended to a fixed web search URL and
                    // opened with a view intent; a failure here is only logged.
                    Uri uri = Uri.parse("http://www.google.com/#q=" + query + " lyrics");
                    uri.toString();
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(i);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            else {
                intent.putExtra(SearchManager.QUERY, query);
                context.startActivity(Intent.createChooser(intent, prompt));
            }

            cursor.close();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    // Returns music tracks matching one album (101), artist (100), year (110) or composer (96),
    // with id bound to the single placeholder. Minimum duration and excluded folders apply. The
    // caller owns the cursor; null means the query failed.
    public static Cursor queryByType(Context context, String id, int queryFor) {

        Cursor cursor = null;
        StringBuilder where = new StringBuilder();

        String[] selectionArgs = new String[]{id};
        String sortOrder = null;

        int duration_int = getExcludedDuration(context);

        switch (queryFor) {
            case 101:
                // Rows come ordered by track here and by album in the other cases.
                sortOrder = MediaStore.Audio.AudioColumns.TRACK;

                if (duration_int > 0) {
                    where.append(MediaStore.Audio.Media.ALBUM_ID + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                            + MediaStore.Audio.Media.DURATION + " > " + duration_int);
                } else {
                    where.append(MediaStore.Audio.Media.ALBUM_ID + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0");
                }


                break;

            case 100:
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM;

                if (duration_int > 0) {
                    where.append(MediaStore.Audio.Media.ARTIST_ID + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                            + MediaStore.Audio.Media.DURATION + " > " + duration_int);
                } else {
                    where.append(MediaStore.Audio.Media.ARTIST_ID + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0");
                }


                break;

            case 110:
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM;
                if (duration_int > 0) {
                    where.append(MediaStore.Audio.Media.YEAR + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                            + MediaStore.Audio.Media.DURATION + " > " + duration_int);
                } else {
                    where.append(MediaStore.Audio.Media.YEAR + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0");
                }



                break;

            case 96:
                sortOrder = MediaStore.Audio.AlbumColumns.ALBUM;
                if (duration_int > 0) {
                    where.append(MediaStore.Audio.Media.COMPOSER + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND "
                            + MediaStore.Audio.Media.DURATION + " > " + duration_int);
                } else {
                    where.append(MediaStore.Audio.Media.COMPOSER + "=?" + " AND "
                            + MediaStore.Audio.Media.IS_MUSIC + " != 0");
                }
                break;
        }

        appendExcludeFilter(context, where);

        cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection, where.toString(),
                selectionArgs, sortOrder);

        if (cursor != null) {

            return cursor;
        }

        return null;
    }



    // Returns the artist (100), album (101) or genre (102) list with empty names dropped, or null
    // when the query fails or finds no rows. Artist and album lists use the saved sort column
    // case-insensitively; genres sort by name.
    public static Cursor queryLibrary(Context context, int itemType ){

        Cursor cursor = null;

        Uri mediaStoreQueryUri = null;

        String sortOrder = null;

        String[] columns = null;

        String where = null;

        switch(itemType) {
            case 100:
                columns = new String[]{MediaStore.Audio.Artists._ID,MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS,MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};

                mediaStoreQueryUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                String type_sort = getSortOrder(context, 100);

                // Sorting by track count puts the largest first; any other saved column sorts
                // ascending.
                if (type_sort.equals(MediaStore.Audio.Artists.NUMBER_OF_TRACKS )) {
                    type_sort += " COLLATE NOCASE DESC ";
                } else {
                    type_sort += " COLLATE NOCASE ";
                }

                sortOrder = type_sort;
                where = MediaStore.Audio.Artists.ARTIST + " != '' ";

                break;

            case 101:
                columns = new String[]{MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS,MediaStore.Audio.Albums.ARTIST};

                mediaStoreQueryUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                String sort_type_album = getSortOrder(context, 101);

                // Sorting by song count puts the largest first; any other saved column sorts
                // ascending.
                if (sort_type_album.equals(MediaStore.Audio.Albums.NUMBER_OF_SONGS)) {
                    sort_type_album += " COLLATE NOCASE DESC ";
                } else {
                    sort_type_album += " COLLATE NOCASE ";
                }

                sortOrder = sort_type_album;
                where = MediaStore.Audio.Albums.ALBUM + " != '' ";

                break;


            case 102:

                columns = new String[]{MediaStore.Audio.Genres._ID,MediaStore.Audio.Genres.NAME};

                mediaStoreQueryUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

                sortOrder = MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ";

                where = MediaStore.Audio.Genres.NAME + " != '' ";

                break;
        }

        try {
            cursor = safeQuery(context,mediaStoreQueryUri, columns, where, null, sortOrder);

        }catch (Exception ex){

            // When the first attempt throws, the album list is retried without its name filter.
            if(itemType == 101){

                cursor = safeQuery(context,mediaStoreQueryUri, columns, null, null, sortOrder);
            }

        }

        if(cursor == null)return null;

        try{
            int count = cursor.getCount();
            // An empty cursor is closed and reported as null, so null means nothing to show.
            if(count == 0){
                cursor.close();
                return null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            cursor.close();
            return null;
        }

        return cursor;
    }


    // Token returned by bindMusicService; its wrapper is the key under which the connection was
    // stored, and unbindMusicService needs it to find that connection.
    public static class ServiceHandle {
        public final ContextWrapper wrapper;

        public ServiceHandle(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /**
     * @param context The {@link Context} to use
     * @param callback The {@link ServiceConnection} to use
     * @return The new instance.
     */
    public static ServiceHandle bindMusicService(Activity context, ServiceConnection callback) {

        try {
            // An activity embedded in a parent binds through the parent activity instead of
            // itself.
            Activity realActivity = context.getParent();
            if (realActivity == null) {
                realActivity = context;
            }
            ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            // The service is started before binding because the bind below passes no flags and so
            // does not create the service; a started service also stays up after unbinding.
            contextWrapper.startService(new Intent(contextWrapper, MediaPlaybackService.class));
            MusicServiceConnection connection = new MusicServiceConnection(callback);
            // Only a successful bind is recorded; a failed one returns null and leaves nothing to
            // unbind.
            if (contextWrapper.bindService(new Intent().setClass(contextWrapper, MediaPlaybackService.class), connection, 0)) {
                serviceBindings.put(contextWrapper, connection);
                return new ServiceHandle(contextWrapper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Unbinds from the service
     *
     * @param token The token returned by
     *            {@link #bindMusicService(Activity,ServiceConnection)}.
     */
    public static void unbindMusicService(ServiceHandle token) {
        if (token == null) {
            return;
        }

        ContextWrapper contextWrapper = token.wrapper;
        // An unknown or already removed handle returns here, so unbinding twice does nothing.
        MusicServiceConnection connection = serviceBindings.remove(contextWrapper);
        if (connection == null) {
            return;
        }
        contextWrapper.unbindService(connection);

        // When the last binding is gone, musicService is cleared so the helpers stop calling the
        // service.
        if (serviceBindings.isEmpty()) {
            musicService = null;
        }

    }

    /**
     * Converts a cursor to a long array
     *
     * @param cursor The cursor to convert
     * @return The array of longs
     */
    public static long[] readIds(Cursor cursor) {
        if (cursor == null) {
            return emptyLongArray;
        }
        int columnIndex = -1;
        long[] ids = new long[cursor.getCount()];
        cursor.moveToFirst();
        // Playlist member cursors carry AUDIO_ID and any other cursor falls back to _ID. The
        // cursor is read from its first row and is not closed.
        try {
            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (Exception ex) {
            columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        for (int i = 0; i < ids.length; i++) {
            ids[i] = cursor.getLong(columnIndex);
            cursor.moveToNext();
        }
        return ids;
    }

    /**
     * @param context The  {@link Context} to use
     * @param ids The ids to enqueue
     * @param action The action to take
     */
    public static void addToQueue(Context context, long[] ids, int action) {
        // Passes ids and an action code to the service and toasts the count through
        // songs_add_playlist. Without a service it returns silently, and remote errors are
        // ignored.
        if (musicService == null) {
            return;
        }
        try {

            musicService.enqueueTracks(ids, action);
            String message = String.format(context.getResources().getString(R.string.songs_add_playlist), ids.length);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }


    // Shows a list with the new-playlist row first and existing playlists after it, and rebuilds
    // the static playlistIds so slot n holds the id of row n. The chosen row goes to
    // PlaylistPickerListener together with ids.
    public static void showPlaylistPicker(Context context, long[] ids) {

        if (ids == null) {
            return;
        }
        if (ids.length < 1) {
            return;
        }

        String[] playlistNames;
        final Cursor cursor = PlaylistQuery.queryPlaylists(context.getContentResolver());
        if (cursor != null) {

            // Both arrays get one extra slot at the front for the new-playlist row; cursor column
            // 0 is the id and column 1 the name.
            playlistNames = new String[cursor.getCount() + 1];
            playlistIds = new Long[cursor.getCount() + 1];
            for (int index = 0, count = cursor.getCount();
                 index != count; ++index) {
                cursor.moveToPosition(index);
                long playlistId = cursor.getLong(0);
                String playlistName = cursor.getString(1);
                playlistNames[index + 1] = playlistName;
                playlistIds[index + 1] = playlistId;
            }
            cursor.close();

        } else {
            // Without a playlist cursor only the new-playlist row is shown, and playlistIds keeps
            // its previous contents.
            playlistNames = new String[1];
        }
        playlistNames[0] = context.getString(R.string.new_playlist);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.addtoplaylist);
        builder.setItems(playlistNames, new PlaylistPickerListener(context, ids));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * @param context The{@link Context} to use
     * @param uri The {@link Uri} to query
     * @param projection The projection to use
     * @param selection The selection to use
     * @param selectionArgs The selection arguments to use
     * @param sortOrder The sort order to use
     * @return The {@link Cursor} containing the results, or null if the query
     *         failed
     */
    public static Cursor safeQuery(Context context, Uri uri, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
      // Ordinary exceptions from the query are dropped silently; other throwables, such as an
      // out-of-memory error, are logged, and both give null.
      Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                cursor =  resolver.query(uri, projection, selection, selectionArgs,
                        sortOrder);
            }
        } catch (Exception ignored) {
        } catch (Throwable thr) {
            thr.printStackTrace();
            return null;
        }

        return cursor;
    }

    /**
     * @param context The {@link Context} to use.
     * @param cursor The {@link Cursor} to use
     * @param position The position to start at
     */
    public static void playCursor(Context context, Cursor cursor, int position) {
        // position becomes the start position for playTracks. The cursor is not closed here.
        MediaStoreUtils.playTracks(context,readIds(cursor),position,false);
    }

    // position is the start index into ids, and -1 means no explicit position. When shuffle is set,
    // -1 is passed to open instead of the index.
    public static void playTracks(Context context, long[] ids, int position,boolean shuffle) {
        // Null ids return silently; a missing service posts the reconnect_ser event on the default
        // EventBus and skips playback.
        if (ids == null) {
            return;
        }
        if (musicService == null) {
            EventBus.getDefault().post("reconnect_ser");
            return;
        }
        if (ids.length == 0) {
            Toast.makeText(context, context.getString(R.string.emptyplaylist), Toast.LENGTH_SHORT).show();
            return;
        }
        try {

            if (shuffle){
                // Shuffle mode 1 is set before open, so the new queue loads with shuffle already
                // on.
                musicService.setShuffleMode(1);
            }

            long currentId = musicService.getAudioId();
            int queuePosition = musicService.getQueuePosition();

            // Resumes instead of reloading when the same queue is already loaded at the requested
            // spot. Here getQueuePosition() is matched against the index and
            // getAudioId() against ids[position]. An index past the end throws and
            // is swallowed below.
            if (position != -1 && queuePosition == position && currentId  == ids[position] && Arrays.equals(ids,musicService.getQueue()) ) {
                musicService.play();
                return;
            }

            // Past the resume check, -1 means start at the first track.
            if (position < 0) {
                position = 0;
            }

            musicService.open(ids, (shuffle ? -1 : position));
            musicService.play();

        } catch (Exception ignored) {
        }
    }

    // Synchronizes on the cache, so other code touching albumArtCache has to hold the same lock.
    static public void clearAlbumArtCache() {
        synchronized(albumArtCache) {
            albumArtCache.clear();
        }
    }

    // Base URI for album covers; an album id is appended to address one album's art.
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    // Album drawables keyed by album id; clearAlbumArtCache empties it when the service version
    // changes.
    public static final HashMap<Long, Drawable> albumArtCache = new HashMap<>();

    // Returns an album's art at RGB_565. A negative albumId tries the track's own art instead; a
    // missing album art file falls back to loadAlbumArt. When that finds nothing, the bundled
    // default is returned if allowDefault is set, and null otherwise; any error returns null.
    public static Bitmap getArtwork(Context context, long trackId, long albumId, boolean allowDefault) {
        try {
            if (albumId < 0) {
                if (trackId >= 0) {
                    Bitmap bm = loadAlbumArt(context,trackId, -1);
                    if (bm != null) {
                        return bm;
                    }
                }
                if (allowDefault) {
                    return loadDefaultArt(context);
                }
                return null;
            }
            ContentResolver res = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
            if (uri != null) {
                InputStream in = null;
                try {
                    in = res.openInputStream(uri);
                    // A successful open returns here; a stream that cannot be decoded yields null
                    // without trying the fallback.
                    return BitmapFactory.decodeStream(in, null, defaultOptions);
                } catch (FileNotFoundException ex) {

                    Bitmap bm = loadAlbumArt(context, trackId, albumId);
                    if (bm != null) {
                        // A bitmap without a known config is copied to RGB_565 to match the main
                        // path; if the copy fails, the default is used when allowed.
                        if (bm.getConfig() == null) {
                            bm = bm.copy(Bitmap.Config.RGB_565, false);
                            if (bm == null && allowDefault) {
                                return loadDefaultArt(context);
                            }
                        }
                    } else if (allowDefault) {
                        bm = loadDefaultArt(context);
                    }
                    return bm;
                } finally {
                    try {
                        // The stream is closed on every path out of the try, including the
                        // fallback returns.
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        return null;
    }


    // Opens artwork by file descriptor: the per-track albumart URI when albumId is negative, the
    // album art URI otherwise. A missing file or illegal state gives null, while both ids negative
    // throws IllegalArgumentException, so callers must pass at least one.
    static public Bitmap loadAlbumArt(Context context, long trackId, long albumId) {
        Bitmap bm = null;

        if (albumId < 0 && trackId < 0) {
            throw new IllegalArgumentException("Must specify an album_img or a song id");
        }

        ParcelFileDescriptor pfd = null;
        try {
            Uri uri;
            ContentResolver res = context.getContentResolver();
            if (albumId < 0) {
                uri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
                pfd = res.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());

                }
            } else {
                uri = ContentUris.withAppendedId(albumArtUri, albumId);
                pfd = res.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                }
            }
        } catch (IllegalStateException ignored) {
        } catch (FileNotFoundException ignored) {
        }

        // The descriptor is closed after decoding, on both the success and the caught-failure
        // paths.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
        return bm;
    }


    // Asks for confirmation, then flags the track as a ringtone and makes it the default ringtone.
    // The permission check runs when the dialog opens, so the settings screen can appear first,
    // and again on OK, where a missing permission cancels the change.
    public static void setAsRingtone(Context context, Long songID, String title) {

        if (songID == null) {
            return;
        }

        hasWriteSettingsPermission(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.setasringtone) + "\n" + title);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(!MediaStoreUtils.hasWriteSettingsPermission(context)){
                    return;
                }


                ContentResolver resolver = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
                String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};

                String where = MediaStore.Audio.Media._ID + "=" + songID;

                Cursor cursor = safeQuery(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null, null);

                try {
                    if(cursor == null){
                        return;
                    }


                    // Exactly one row must match the id; otherwise nothing changes and no message
                    // is shown.
                    if (cursor.getCount() == 1)
                    {
                        cursor.moveToFirst();

                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Audio.AudioColumns.DATA, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                        values.put(MediaStore.Audio.Media.TITLE, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));

                        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
                        // Flags the row as a ringtone; the song stays in the music lists.
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);

                        // The update writes path, title, MIME type and the three flags onto the
                        // same row the default ringtone will point at.
                        resolver.update(uri, values, null, null);

                        // Setting the default ringtone writes system settings, which is what the
                        // permission checks guard.
                        RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE, uri);

                        String message = String.format(Locale.getDefault(),context.getString(R.string.ringtone_set),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                        Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception ex){
                    ex.printStackTrace();

                }finally {

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        builder.create().show();
    }


    ////////////////////////////////////////PERMISSION///////////////////////////////////////////////////////////////////////

    public static boolean hasWriteSettingsPermission(Context context){

        // When the service flag says no check is needed, permission is taken as granted.
        if(!MediaPlaybackService.requiresWriteSettingsCheck){
            return true;
        }


        // Without the permission, the permission activity is started with WRITE_SETTINGS as the
        // requested kind and false is returned, so the caller must try again after the user grants
        // it.
        boolean canWrite = Settings.System.canWrite(context);
        if(canWrite){
            return true;
        }else{

            Intent intent = new Intent(new Intent(context,Activity_permission.class));
            Bundle bundle = new Bundle();
            bundle.putInt("what_permission",Activity_permission.WRITE_SETTINGS);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
        return false;
    }


 ////////////////////////////////////BATCH OPERATIONS////////////////////////////////////////////////////////////



    public static void shareFiles(Context context, ArrayList<String> selectedFiles) {
        // Shares the existing files among selectedFiles as FileProvider URIs; missing or
        // unshareable paths are skipped, and nothing is shown when none remain. One file goes out
        // with a plain send and more with a multi-send.
        if (selectedFiles == null) {
            return;
        }
        if (selectedFiles.size() < 1) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();

        for (String path : selectedFiles) {
            try {
                File file = new File(path);

                if (file.exists()) {
                    uris.add(FileProvider.getUriForFile(context, "com.music.player.mp3player.white.provider", file));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (uris.size() > 0) {
            Intent shareIntent = new Intent();
            String videoPlayerPackage =  PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.video_plyr_key), "uplayer.video.player");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.videoplr_desc) + " https://play.google.com/store/apps/details?id=" + videoPlayerPackage);
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.videoplr_desc) + " https://play.google.com/store/apps/details?id=" + videoPlayerPackage);

            if(uris.size() == 1) {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

            } else {
                shareIntent.setType("*/*");
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));
        }
    }

    // Hands deletion to the fayalaccessaudio activity with the ids under items and a fixed code
    // under oprtn, started for a result with request code 134, so the result arrives in the
    // activity's onActivityResult.
    public static void deleteTracks(final Activity activity, final long[] ids) {
        try {

            Bundle bundle = new Bundle();
            bundle.putLongArray("items", ids);
            bundle.putInt("oprtn", 502);
            Intent i = new Intent();
            i.setClass(activity, fayalaccessaudio.class);
            i.putExtras(bundle);
            activity.startActivityForResult(i, 134);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Wraps a caller's connection so the shared musicService is set before the caller hears of a
    // connect, and cleared after the caller hears of a disconnect.
    public static class MusicServiceConnection implements ServiceConnection {
        public final ServiceConnection wrappedConnection;

        public MusicServiceConnection(ServiceConnection connection) {
            wrappedConnection = connection;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is turned into the service interface and stored in the static field that
            // the playback helpers read.
            musicService = IMediaPlaybackService.MediaPlaybackStub.asInterface(service);

            try {

                int version = musicService.getServiceVersion();

                // A changed service version clears the album art cache.
                if (version != serviceVersion){
                    clearAlbumArtCache();
                    serviceVersion = version;
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }

            if (wrappedConnection != null) {
                wrappedConnection.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (wrappedConnection != null) {
                wrappedConnection.onServiceDisconnected(className);
            }
            musicService = null;
        }
    }


    // Builds a numbered list of titles for the given audio or video ids, headed by a count when
    // there is more than one. Null or empty ids give null; a failed query, no rows or an error
    // give an empty string.
    public static String buildShareText(Context context, long[] ids, boolean isVid) {
        if (ids == null) {
            return null;
        }
        try {
            if (ids.length < 1) {
                return null;
            }

            Uri mediaStoreQuery ;
            String headerString;

            if (isVid) {
                mediaStoreQuery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                headerString = context.getString(R.string.videos);
            } else {
                mediaStoreQuery = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                headerString = context.getString(R.string.tracks);
            }

            Cursor cursor;

            StringBuilder where = new StringBuilder();
            where.append(BaseColumns._ID + " IN (");


            for (int index = 0; index < ids.length; index++) {
                where.append(ids[index]);
                if (index < ids.length - 1) {
                    where.append(",");
                }
            }

            where.append(")");


            cursor = safeQuery(context,mediaStoreQuery, new
                            String[]{MediaStore.Audio.Media.TITLE},
                    where.toString(), null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return "";
            }

            StringBuilder builder = new StringBuilder();
            int count = cursor.getCount();

            // For titles A and B the text is (2 followed by the tracks or videos string), an empty
            // line, then 1.A and 2.B on their own lines; a single title has no header but still
            // starts with two line breaks.
            if (count > 1) {
                builder.append("(" + count + " " + headerString + ")");
            }
            builder.append(System.getProperty("line.separator"));

            for (int row = 0; row < count; row++) {

                builder.append(System.getProperty("line.separator"));
                builder.append((row + 1) + "." + cursor.getString(0));
                cursor.moveToNext();
            }

            cursor.close();

            return builder.toString();

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return "";

    }

    // Opens the audio editor for a track after checking that its file exists and is an audio file;
    // either failure shows a toast and stops.
    public static void editTrack(Context context, final long id)
    {
        try {
            String[] trackInfo = MediaStoreUtils.getTrackInfo(context,id);
            if (trackInfo[2] == null || !new File(trackInfo[2]).exists()) {
                String message = context.getResources().getString(R.string.filenotfound);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return;
            }

            boolean isAudio = MediaUtils.isAudioFile(trackInfo[2]);
            if (!isAudio) {
                String message = context.getResources().getString(R.string.filenotsupport);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return;
            }

            Bundle bundle = new Bundle();

            bundle.putString("url",trackInfo[2]);
            bundle.putString("title",trackInfo[1]);
            // The artist goes under the artist_img key, while title and path go under title and
            // url.
            bundle.putString("artist_img",trackInfo[0]);

            // Playback is paused before the editor opens.
            if(MediaStoreUtils.isServicePlaying()){
                pausePlayback();
            }

            context.startActivity(new Intent(context,AudioEditor.class).putExtras(bundle));

        }catch (Exception ex){
           ex.printStackTrace();
        }
    }

    // Called by performAction once an action has been started or handed off, and also for an empty
    // id array.
    public interface ActionCallback {
        void onComplete();
    }

}
