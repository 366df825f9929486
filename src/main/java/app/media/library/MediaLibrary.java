/*
 * Builds an in-memory index of the device's audio from MediaStore and serves lookups from it.
 * scanSongs walks each row of the song query and turns it into MediaMetadataCompat through
 * buildSongMetadata. It files each result into the flat list, the id maps and the album, genre and
 * artist maps, then loads playlists and music folders. The volatile state field gates the getters,
 * which return empty results until it reads INITIALIZED, and InitializeTask sets it around the
 * scan. The loading methods are synchronized on the instance, and nothing here clears the
 * collections, so each scan adds to what earlier scans stored.
 */
package app.media.library;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import app.util.PlaylistQuery;

import com.music.player.mp3player.white.aut.utils.Song;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MediaLibrary {
    /**
     * Artist name maps to album name, which maps to one summary entry per album holding ALBUM,
     * ARTIST, NUM_TRACKS and possibly ALBUM_ART; indexByArtist fills it.
     */
    public ConcurrentMap<String, Map<String, MediaMetadataCompat>> albumsByArtist;
    /**
     * Every song the scan accepted, in cursor order; getFolderSongs filters this list.
     */
    public List<MediaMetadataCompat> allSongs;
    public Context context;
    /**
     * Folder paths from MediaStoreUtils.queryMusicFolders, appended on each successful load.
     */
    public ArrayList<String> musicFolders;
    /**
     * Playlist name maps to its member songs in play order; a later playlist with the same name
     * replaces an earlier one.
     */
    public ConcurrentMap<String, List<MediaMetadataCompat>> playlists;
    public ConcurrentMap<String, List<MediaMetadataCompat>> songsByAlbum;
    public ConcurrentMap<String, List<MediaMetadataCompat>> songsByGenre;
    /**
     * Keyed by MediaStore _id. loadPlaylistTracks resolves playlist members through it, and
     * songsByMediaId holds the same Song objects under the id written as a string.
     */
    public final ConcurrentMap<Long, Song> songsById;
    public final ConcurrentMap<String, Song> songsByMediaId;
    /**
     * Volatile because InitializeTask writes it on a worker thread while the getters read it
     * elsewhere; scanSongs also sets NON_INITIALIZED itself when the song query returns no cursor.
     */
    public volatile InitState state = InitState.NON_INITIALIZED;

    public MediaLibrary(Context context) {
        this.context = context;
        this.albumsByArtist = new ConcurrentHashMap();
        this.musicFolders = new ArrayList<>();
        this.songsByAlbum = new ConcurrentHashMap();
        this.playlists = new ConcurrentHashMap();
        this.songsByGenre = new ConcurrentHashMap();
        this.songsById = new ConcurrentHashMap();
        this.allSongs = new ArrayList();
        this.songsByMediaId = new ConcurrentHashMap();
    }

    /**
     * Returns the stored list itself rather than a copy, so the caller sees songs that later scans
     * add; songs with no album sit under the key UNKNOWN.
     */
    public Iterable<MediaMetadataCompat> getAlbumSongs(String albumName) {
        return (this.state == InitState.INITIALIZED && this.songsByAlbum.containsKey(albumName)) ? this.songsByAlbum.get(albumName) : Collections.emptyList();
    }

    /**
     * Matches by plain string prefix on the stored file path, so "/music" selects "/music/a.mp3"
     * and also "/music2/b.mp3"; a fresh list is built on each call.
     */
    public Iterable<MediaMetadataCompat> getFolderSongs(String path) {
        if (this.state != InitState.INITIALIZED) {
            return Collections.emptyList();
        }
        ArrayList<MediaMetadataCompat> songs = new ArrayList<>();
        for (MediaMetadataCompat each : this.allSongs) {
            if (each.getString("__SOURCE__").startsWith(path)) {
                songs.add(each);
            }
        }
        return songs;
    }

    public Iterable<MediaMetadataCompat> getGenreSongs(String genre) {
        return (this.state == InitState.INITIALIZED && this.songsByGenre.containsKey(genre)) ? this.songsByGenre.get(genre) : Collections.emptyList();
    }

    public Iterable<MediaMetadataCompat> getPlaylistSongs(String playlist) {
        return (this.state == InitState.INITIALIZED && this.playlists.containsKey(playlist)) ? this.playlists.get(playlist) : Collections.emptyList();
    }

    /**
     * Returns true only when the query yields at least one path; a null or empty result leaves
     * musicFolders untouched and returns false. Paths are appended without clearing, so repeat
     * calls add duplicates.
     */
    public synchronized boolean loadMusicFolders() {
        ArrayList<String> paths = MediaStoreUtils.queryMusicFolders(this.context);
        if (paths != null && paths.size() > 0) {
            Iterator<String> it = paths.iterator();
            while (it.hasNext()) {
                try {
                    this.musicFolders.add(it.next());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    public final synchronized boolean scanSongs() {
        // Without storage read permission on API 23+, the scan fails before touching MediaStore.
        if (Build.VERSION.SDK_INT >= 23 && this.context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Cursor cursor = MediaStoreUtils.queryAllSongs(this.context);
        // A null cursor marks the library NON_INITIALIZED. An empty cursor counts as success with
        // nothing indexed, and in that case playlists and music folders are not loaded.
        if (cursor == null) {
            this.state = InitState.NON_INITIALIZED;
            return false;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            // Each row needs _id, album_id and _data. Rows whose metadata build returns null, such
            // as a deleted file, are skipped, and the loop goes on with the rest.
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                String songPath = cursor.getString(cursor.getColumnIndex("_data"));
                MediaMetadataCompat metadata = buildSongMetadata(id, albumId, songPath);
                if (metadata != null) {
                    // The same Song instance goes into both id maps, so a playOrder written
                    // through one map shows through the other.
                    Song song = new Song(id, metadata, null);
                    this.allSongs.add(metadata);
                    this.songsById.put(id, song);
                    this.songsByMediaId.put(String.valueOf(id), song);
                    // buildSongMetadata already stores UNKNOWN for a missing album, so both cases
                    // group under the same key.
                    String album = metadata.getString("android.media.metadata.ALBUM");
                    if (album == null) {
                        album = "UNKNOWN";
                    }
                    if (!this.songsByAlbum.containsKey(album)) {
                        this.songsByAlbum.put(album, new ArrayList());
                    }
                    this.songsByAlbum.get(album).add(metadata);
                    indexByArtist(metadata);
                    String genre = metadata.getString("android.media.metadata.GENRE");
                    if (genre == null) {
                        genre = "UNKNOWN";
                    }
                    if (!this.songsByGenre.containsKey(genre)) {
                        this.songsByGenre.put(genre, new ArrayList());
                    }
                    this.songsByGenre.get(genre).add(metadata);
                }
            } while (cursor.moveToNext());
            // Playlists load only after the loop because loadPlaylistTracks keeps only audio ids
            // already present in songsById; loading them earlier would drop members.
            loadPlaylists();
            loadMusicFolders();
            cursor.close();
            return true;
        }
    }

    /**
     * Returns false only when the playlist query gives no cursor; having no playlists counts as
     * success. Playlists whose track lookup returns null are left out of the map.
     */
    public synchronized boolean loadPlaylists() {
        Cursor cursor = PlaylistQuery.queryPlaylists(this.context.getContentResolver());
        if (cursor == null) {
            return false;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("name");
            do {
                long playlistId = cursor.getLong(idColumn);
                String playlistName = cursor.getString(nameColumn);
                List<MediaMetadataCompat> members = loadPlaylistTracks(playlistId);
                if (members != null) {
                    members.size();
                    this.playlists.put(playlistName, members);
                }
            } while (cursor.moveToNext());
            cursor.close();
            return true;
        }
    }

    /**
     * Reads one playlist's members sorted by play_order and returns their metadata, or null when
     * the query fails or the playlist has no rows. Members whose audio id was not scanned are
     * dropped, so the result can be an empty list. Each kept Song has playOrder written on the
     * shared object, so a song in two playlists holds the order from whichever playlist was read
     * last.
     */
    public synchronized List<MediaMetadataCompat> loadPlaylistTracks(long id) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        Cursor cursor = MediaStoreUtils.safeQuery(this.context, TextUtils.isEmpty(null) ? uri : uri.buildUpon().appendQueryParameter("filter", Uri.encode(null)).build(), PlaylistQuery.projection, null, null, "play_order");
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            ArrayList<Song> songs = new ArrayList<>();
            int idColumn = cursor.getColumnIndex("_id");
            int audioIdColumn = cursor.getColumnIndex("audio_id");
            int songOrderColumn = cursor.getColumnIndex("play_order");
            cursor.getColumnIndex("title");
            do {
                long itemId = cursor.getLong(idColumn);
                long audioId = cursor.getLong(audioIdColumn);
                long order = cursor.getLong(songOrderColumn);
                if (this.songsById.containsKey(audioId)) {
                    Song song = this.songsById.get(audioId);
                    song.playOrder = order;
                    songs.add(song);
                }
            } while (cursor.moveToNext());
            cursor.close();
            List<MediaMetadataCompat> songList = new ArrayList<>();
            for (Song each : songs) {
                songList.add(each.metadata);
            }
            return songList;
        }
    }

    /**
     * Returns null, after deleting the MediaStore row, when the file at path is gone, and also
     * returns null when extraction throws, including on an unparsable duration. A missing album,
     * artist or genre becomes UNKNOWN. Album art loads synchronously through ImageLoader from the
     * album art URI for albumId, which blocks the calling thread once per song.
     */
    public final synchronized MediaMetadataCompat buildSongMetadata(long id, long albumId, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            File file = new File(path);
            if (!file.exists()) {
                // Drop the stale MediaStore entry of a file that no longer exists
                this.context.getContentResolver().delete(uri, null, null);
                return null;
            }
            retriever.setDataSource(this.context, uri);
            // A missing title falls back to the file name.
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                title = file.getName();
            }
            String retrievedAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String retrievedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String retrievedGenre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String retrievedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The retriever reports duration in milliseconds as a decimal string, so "215000"
            // becomes 215000; a missing value stays 0.
            long duration = 0;
            if (retrievedDuration != null) {
                duration = Long.parseLong(retrievedDuration);
            }
            String idStr = String.valueOf(id);
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder().putString("android.media.metadata.MEDIA_ID", idStr).putString("__SOURCE__", path).putString("android.media.metadata.TITLE", title == null ? "UNKNOWN" : title).putString("android.media.metadata.ALBUM", retrievedAlbum == null ? "UNKNOWN" : retrievedAlbum).putString("android.media.metadata.ARTIST", retrievedArtist == null ? "UNKNOWN" : retrievedArtist).putString("android.media.metadata.GENRE", retrievedGenre == null ? "UNKNOWN" : retrievedGenre).putLong("android.media.metadata.DURATION", duration);
            Bitmap thumb = ImageLoader.getInstance().loadImageSync("content://media/external/audio/albumart/" + albumId, MediaUtils.imageOptions);
            if (thumb != null) {
                builder.putBitmap("android.media.metadata.ALBUM_ART", thumb);
            }
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, including the early return for a missing
            // file, and a failure to release is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps one summary entry per artist and album. MediaMetadataCompat is immutable, so each call
     * rebuilds the entry from a copy and replaces it. For example, three tracks of one album by
     * one artist leave NUM_TRACKS at 3, and the entry keeps the first non-null art it received.
     */
    public final void indexByArtist(MediaMetadataCompat track) {
        String trackArtist = track.getString("android.media.metadata.ARTIST");
        if (trackArtist == null) {
            trackArtist = "UNKNOWN";
        }
        String trackAlbum = track.getString("android.media.metadata.ALBUM");
        if (trackAlbum == null) {
            trackAlbum = "UNKNOWN";
        }
        if (!this.albumsByArtist.containsKey(trackArtist)) {
            this.albumsByArtist.put(trackArtist, new ConcurrentHashMap());
        }
        Map<String, MediaMetadataCompat> artistAlbums = this.albumsByArtist.get(trackArtist);
        long numTracks = 0;
        Bitmap albumArt = track.getBitmap("android.media.metadata.ALBUM_ART");
        MediaMetadataCompat.Builder builder = null;
        if (artistAlbums.containsKey(trackAlbum)) {
            MediaMetadataCompat albumData = artistAlbums.get(trackAlbum);
            numTracks = albumData.getLong("android.media.metadata.NUM_TRACKS");
            Bitmap storedAlbumArt = albumData.getBitmap("android.media.metadata.ALBUM_ART");
            builder = new MediaMetadataCompat.Builder(albumData);
            // Keep the album art already stored for this album
            if (storedAlbumArt != null) {
                albumArt = null;
            }
        } else {
            builder = new MediaMetadataCompat.Builder().putString("android.media.metadata.ALBUM", trackAlbum).putString("android.media.metadata.ARTIST", trackArtist);
        }
        if (albumArt != null) {
            builder.putBitmap("android.media.metadata.ALBUM_ART", albumArt);
        }
        builder.putLong("android.media.metadata.NUM_TRACKS", numTracks + 1);
        artistAlbums.put(trackAlbum, builder.build());
    }

    /**
     * Has no methods; InitializeTask casts the listener to MediaPlaybackService.PlaybackListener
     * to notify it.
     */
    public interface Listener {
    }

    /**
     * NON_INITIALIZED is both the starting value and the result of a failed scan; INITIALIZING is
     * set while a scan runs.
     */
    public enum InitState {
        NON_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }
}
