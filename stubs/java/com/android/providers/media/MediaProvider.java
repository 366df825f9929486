/*
 * Stand-in for the platform's media provider (authority "media", MediaStore), which does not exist
 * under Robolectric. One SQLite database holds the audio rows (filled by MediaScanner from the files'
 * tags), the images, the playlists with their members and the album-art rows; albums, artists and
 * genres are derived from the audio rows, as on the platform. Hosts and tests install it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media"). The internal and external volumes
 * share one set of tables.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

    static final String[] AUDIO_COLUMNS = {"_data TEXT UNIQUE", "_display_name TEXT", "_size INTEGER",
            "mime_type TEXT", "title TEXT", "title_key TEXT", "artist TEXT", "artist_id INTEGER", "artist_key TEXT",
            "album TEXT", "album_id INTEGER", "album_key TEXT", "album_artist TEXT", "composer TEXT", "genre TEXT",
            "genre_id INTEGER", "duration INTEGER", "track INTEGER", "year INTEGER", "date_added INTEGER",
            "date_modified INTEGER", "bookmark INTEGER", "is_music INTEGER DEFAULT 1", "is_ringtone INTEGER DEFAULT 0",
            "is_alarm INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0", "is_podcast INTEGER DEFAULT 0"};

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6,
            GENRES = 7, GENRES_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10, PLAYLISTS_ID = 11,
            PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBERS_ID = 13, ALBUMART = 14, ALBUMART_ID = 15,
            IMAGES = 16, IMAGES_ID = 17;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "*/audio/media", AUDIO);
        matcher.addURI("media", "*/audio/media/#", AUDIO_ID);
        matcher.addURI("media", "*/audio/albums", ALBUMS);
        matcher.addURI("media", "*/audio/albums/#", ALBUMS_ID);
        matcher.addURI("media", "*/audio/artists", ARTISTS);
        matcher.addURI("media", "*/audio/artists/#", ARTISTS_ID);
        matcher.addURI("media", "*/audio/genres", GENRES);
        matcher.addURI("media", "*/audio/genres/#", GENRES_ID);
        matcher.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
        matcher.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        matcher.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBERS_ID);
        matcher.addURI("media", "*/audio/albumart", ALBUMART);
        matcher.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
        matcher.addURI("media", "*/images/media", IMAGES);
        matcher.addURI("media", "*/images/media/#", IMAGES_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        // The platform's scanner answers the scan requests that apps broadcast for single files.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new MediaScanner.ScanReceiver(), filter, Context.RECEIVER_EXPORTED);
        return true;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "external.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : AUDIO_COLUMNS) {
                audio.append(", ").append(column);
            }
            db.execSQL(audio.append(")").toString());
            db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
            db.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
            db.execSQL("CREATE TABLE genres (genre_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
            db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                    + " _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                    + " playlist_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
            db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
                    + " IFNULL(MAX(album_artist), MAX(artist)) AS artist, MAX(artist_id) AS artist_id,"
                    + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                    + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                    + " FROM audio WHERE is_music = 1 GROUP BY album_id");
            db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio WHERE is_music = 1 GROUP BY artist_id");
            db.execSQL("CREATE VIEW genre_info AS SELECT genre_id AS _id, genre AS name FROM audio"
                    + " WHERE genre_id IS NOT NULL GROUP BY genre_id");
            db.execSQL("CREATE VIEW genre_members AS SELECT _id AS audio_id, * FROM audio WHERE genre_id IS NOT NULL");
            StringBuilder members = new StringBuilder("CREATE VIEW playlist_members AS SELECT map._id AS _id,"
                    + " map.audio_id AS audio_id, map.playlist_id AS playlist_id, map.play_order AS play_order");
            for (String column : AUDIO_COLUMNS) {
                String name = column.substring(0, column.indexOf(' '));
                members.append(", audio.").append(name).append(" AS ").append(name);
            }
            db.execSQL(members.append(" FROM audio_playlists_map map JOIN audio ON audio._id = map.audio_id").toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> args = new ArrayList<>();
        switch (match) {
            case AUDIO_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case AUDIO:
                builder.setTables("audio");
                break;
            case ALBUMS_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case ALBUMS:
                builder.setTables("album_info");
                break;
            case ARTISTS_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case ARTISTS:
                builder.setTables("artist_info");
                break;
            case GENRES_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case GENRES:
                builder.setTables("genre_info");
                break;
            case GENRE_MEMBERS:
                args.add(uri.getPathSegments().get(3));
                builder.appendWhere("genre_id = ?");
                builder.setTables("genre_members");
                break;
            case PLAYLISTS_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case PLAYLISTS:
                builder.setTables("playlists");
                break;
            case PLAYLIST_MEMBERS_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ? AND ");
            case PLAYLIST_MEMBERS:
                args.add(uri.getPathSegments().get(3));
                builder.appendWhere("playlist_id = ?");
                builder.setTables("playlist_members");
                if (sortOrder == null) {
                    sortOrder = "play_order";
                }
                break;
            case ALBUMART_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("album_id = ?");
            case ALBUMART:
                builder.setTables("album_art");
                break;
            case IMAGES_ID:
                args.add(uri.getLastPathSegment());
                builder.appendWhere("_id = ?");
            case IMAGES:
                builder.setTables("images");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        Uri result;
        switch (matcher.match(uri)) {
            case AUDIO:
                result = insertAudio(db, uri, values);
                break;
            case IMAGES:
                values = MediaScanner.withFileValues(values, false);
                result = ContentUris.withAppendedId(uri, upsert(db, "images", values));
                break;
            case PLAYLISTS:
                long now = System.currentTimeMillis() / 1000;
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                values.put("date_modified", now);
                result = ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                values.put("playlist_id", playlistId);
                if (!values.containsKey("play_order")) {
                    values.put("play_order", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(play_order) + 1, 0)"
                            + " FROM audio_playlists_map WHERE playlist_id = ?", new String[]{playlistId}));
                }
                result = ContentUris.withAppendedId(uri, db.insert("audio_playlists_map", null, values));
                break;
            case ALBUMART:
                db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    private Uri insertAudio(SQLiteDatabase db, Uri uri, ContentValues values) {
        values = MediaScanner.withFileValues(values, true);
        String path = values.getAsString("_data");
        if (!values.containsKey("title") && path != null) {
            String name = new File(path).getName();
            values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        if (!values.containsKey("artist")) {
            values.put("artist", "<unknown>");
        }
        if (!values.containsKey("album")) {
            // As the platform does, a file without an album tag is filed under its folder's name.
            File folder = path != null ? new File(path).getParentFile() : null;
            values.put("album", folder != null ? folder.getName() : "<unknown>");
        }
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        deriveKeys(db, values);
        return ContentUris.withAppendedId(uri, upsert(db, "audio", values));
    }

    // A row whose _data is already there is updated in place and keeps its id, as a rescan does.
    private static long upsert(SQLiteDatabase db, String table, ContentValues values) {
        String path = values.getAsString("_data");
        if (path != null) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    values.remove("date_added");
                    db.update(table, values, "_id = ?", new String[]{cursor.getString(0)});
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return db.insert(table, null, values);
    }

    // The ids and sort keys of artist, album and genre follow their names, as the platform keeps them.
    private static void deriveKeys(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("title")) {
            values.put("title_key", lower(values.getAsString("title")));
        }
        if (values.containsKey("artist")) {
            values.put("artist_id", nameId(db, "artists", "artist_id", "artist", values.getAsString("artist")));
            values.put("artist_key", lower(values.getAsString("artist")));
        }
        if (values.containsKey("album")) {
            // Albums are told apart by name alone here, so same-titled albums by different artists
            // or in different folders share one album_id; the platform's provider also takes the
            // album artist or the folder into account.
            values.put("album_id", nameId(db, "albums", "album_id", "album", values.getAsString("album")));
            values.put("album_key", lower(values.getAsString("album")));
        }
        if (values.containsKey("genre")) {
            String genre = values.getAsString("genre");
            if (TextUtils.isEmpty(genre)) {
                values.putNull("genre_id");
            } else {
                values.put("genre_id", nameId(db, "genres", "genre_id", "name", genre));
            }
        }
    }

    /**
     * Sort keys here are the trimmed lower-case name; the platform stores the collation key from
     * MediaStore.Audio.keyFor, which also drops a leading the, a or an and punctuation, so key
     * order can differ.
     */
    private static String lower(String name) {
        return name == null ? null : name.trim().toLowerCase();
    }

    private static Long nameId(SQLiteDatabase db, String table, String idColumn, String nameColumn, String name) {
        if (name == null) {
            return null;
        }
        Cursor cursor = db.query(table, new String[]{idColumn}, nameColumn + " = ?", new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues row = new ContentValues();
        row.put(nameColumn, name);
        return db.insert(table, null, row);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        int count;
        switch (matcher.match(uri)) {
            case AUDIO:
            case AUDIO_ID:
                deriveKeys(db, values);
                count = db.update("audio", values, where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case IMAGES:
            case IMAGES_ID:
                count = db.update("images", values, where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case PLAYLISTS:
            case PLAYLISTS_ID:
                values.put("date_modified", System.currentTimeMillis() / 1000);
                count = db.update("playlists", values, where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case PLAYLIST_MEMBERS_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    count = moveMember(db, uri.getPathSegments().get(3),
                            Integer.parseInt(uri.getLastPathSegment()), values.getAsInteger("play_order"));
                    break;
                }
            case PLAYLIST_MEMBERS:
                String[] memberArgs = args(uri, selectionArgs);
                String[] withPlaylist = new String[memberArgs.length + 1];
                withPlaylist[0] = uri.getPathSegments().get(3);
                System.arraycopy(memberArgs, 0, withPlaylist, 1, memberArgs.length);
                String memberWhere = where(uri, "_id", selection);
                count = db.update("audio_playlists_map", values,
                        "playlist_id = ?" + (memberWhere == null ? "" : " AND " + memberWhere), withPlaylist);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // Playlists.Members.moveItem: the member at position "from" (in play order) moves to position "to";
    // the members between shift by one and the play order is renumbered from 0.
    private static int moveMember(SQLiteDatabase db, String playlistId, int from, Integer to) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("audio_playlists_map", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        if (to == null || from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.size(); i++) {
                ContentValues order = new ContentValues();
                order.put("play_order", i);
                db.update("audio_playlists_map", order, "_id = ?", new String[]{String.valueOf(ids.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (matcher.match(uri)) {
            case AUDIO:
            case AUDIO_ID:
                count = db.delete("audio", where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case IMAGES:
            case IMAGES_ID:
                count = db.delete("images", where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case PLAYLISTS:
            case PLAYLISTS_ID:
                count = db.delete("playlists", where(uri, "_id", selection), args(uri, selectionArgs));
                break;
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBERS_ID:
                String[] memberArgs = args(uri, selectionArgs);
                String[] withPlaylist = new String[memberArgs.length + 1];
                withPlaylist[0] = uri.getPathSegments().get(3);
                System.arraycopy(memberArgs, 0, withPlaylist, 1, memberArgs.length);
                String memberWhere = where(uri, "_id", selection);
                count = db.delete("audio_playlists_map",
                        "playlist_id = ?" + (memberWhere == null ? "" : " AND " + memberWhere), withPlaylist);
                break;
            case ALBUMART:
            case ALBUMART_ID:
                count = db.delete("album_art", where(uri, "album_id", selection), args(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // For an item URI (ending in a number) the item's id comes first, then the caller's selection.
    private static String where(Uri uri, String idColumn, String selection) {
        if (!isItem(uri)) {
            return TextUtils.isEmpty(selection) ? null : selection;
        }
        return idColumn + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (isItem(uri)) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args.toArray(new String[0]);
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /**
     * Only a single audio or image row, or album art, has a type here; list URIs give null, where
     * the platform's provider answers with directory types such as vnd.android.cursor.dir/audio.
     */
    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case AUDIO_ID:
            case IMAGES_ID:
                Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            case ALBUMART_ID:
                return "image/jpeg";
            default:
                return null;
        }
    }

    // albumart/<album id>: the album's art file; without one (or when that file is gone) the picture
    // embedded in the album's first track is written to the cache and recorded, as the platform does.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (match == AUDIO_ID || match == IMAGES_ID) {
            Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            } finally {
                cursor.close();
            }
            throw new FileNotFoundException(uri.toString());
        }
        if (match != ALBUMART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String albumId = uri.getLastPathSegment();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor art = db.query("album_art", new String[]{"_data"}, "album_id = ?", new String[]{albumId}, null, null, null);
        try {
            if (art.moveToFirst() && art.getString(0) != null && new File(art.getString(0)).isFile()) {
                return ParcelFileDescriptor.open(new File(art.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } finally {
            art.close();
        }
        Cursor tracks = db.query("audio", new String[]{"_data"}, "album_id = ?", new String[]{albumId},
                null, null, "track, _id");
        byte[] picture = null;
        try {
            while (picture == null && tracks.moveToNext()) {
                picture = MediaScanner.readArtwork(new File(tracks.getString(0)));
            }
        } finally {
            tracks.close();
        }
        if (picture == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The embedded picture is stored as read, in its own format and size, though getType calls
        // it image/jpeg; the platform's provider decodes it and keeps a scaled-down JPEG.
        File file = new File(new File(getContext().getCacheDir(), "albumthumbs"), albumId);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(picture);
            } finally {
                out.close();
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues row = new ContentValues();
        row.put("album_id", albumId);
        row.put("_data", file.getAbsolutePath());
        db.insertWithOnConflict("album_art", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
