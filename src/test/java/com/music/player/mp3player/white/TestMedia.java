/*
 * Builds the media library the app reads, in a fixed order. pinExternalStorage() resets the
 * storage root, MediaProvider is registered, and the source folder is copied into file("").
 * MediaScanner then indexes that folder, and each indexed audio row is mirrored into the player
 * and metadata shadows so that playback and tag reads return the stored values. startProviders()
 * and startService() do the startup a real process would do, and callers run them after setUp.
 */
package com.music.player.mp3player.white;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.android.providers.media.MediaScanner;
import com.google.firebase.provider.FirebaseInitProvider;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

import app.util.MediaUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Plays the host's part for the media store: installs the media-store stand-in for authority "media",
 * copies a folder of audio files (default: the samples) to the external storage's Music folder,
 * scans it, and tells Robolectric's MediaPlayer and MediaMetadataRetriever each track's duration and tags.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** The samples; returns the audio ids in path order. */
    public static long[] setUp() {
        // null selects the bundled samples.
        return setUp(null);
    }

    /** The audio and image files of dir (null: the samples); returns the audio ids in path order. */
    public static long[] setUp(File dir) {
        Context context = RuntimeEnvironment.getApplication();
        // Must come first, because file("") below resolves through the public directory this call
        // pins.
        pinExternalStorage();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File music = file("");
        try {
            // The samples are taken from the test classpath. If they were packed in a jar, their
            // URI could not become a File, and the failure surfaces as an IllegalStateException.
            copy(dir != null ? dir : new File(TestMedia.class.getResource("/samples").toURI()), music);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The scanner's ids are returned as is. The query below only reads the rows back to feed
        // the shadows.
        long[] ids = MediaScanner.scan(context, music);
        // No selection, so every external audio row is read. The loop depends on this column
        // order: 0 is the id, 1 the path, and 2 to 6 the tags.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "duration", "title", "album", "artist", "genre"}, null, null, null);
        // keys[i] pairs with column i + 2. For example, i = 0 maps DURATION to "duration" (column
        // 2), and i = 4 maps GENRE to "genre" (column 6).
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_GENRE};
        while (cursor.moveToNext()) {
            // The stored duration in milliseconds becomes the player's duration, with a
            // preparation delay of 0.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(cursor.getInt(2), 0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            // Each track is registered under both its file path and its content URI, because the
            // shadows match only the exact DataSource the app opens.
            for (DataSource source : new DataSource[]{DataSource.toDataSource(cursor.getString(1)),
                    DataSource.toDataSource(context, uri)}) {
                ShadowMediaPlayer.addMediaInfo(source, info);
                for (int i = 0; i < keys.length; i++) {
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[i], cursor.getString(i + 2));
                }
            }
        }
        cursor.close();
        return ids;
    }

    /** A file of the scanned folder, e.g. file("cover.png"). */
    public static File file(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            // Directories are recreated and recursed into. Files are copied with REPLACE_EXISTING,
            // so a second copy into the same folder overwrites earlier files.
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Robolectric gives each test new temporary folders, and the public folders (Music) do not lie
     * in the external storage folder. The app reads the storage root once into a static
     * (MediaUtils.storageRoot) and FileProvider caches its roots, so both are pinned to that root,
     * emptied, for every test; FileProvider's cache is cleared.
     */
    public static void pinExternalStorage() {
        // The same static path is reused in every test, because MediaUtils reads it only once.
        File root = new File(app.util.MediaUtils.storageRoot);
        try {
            if (root.exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                    // Paths are sorted in reverse so that children are deleted before their
                    // parents. The root itself is deleted too and recreated below.
                    paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            // Reaches FileProvider's private static sCache by reflection. If the field is absent,
            // the error is rethrown as an IllegalStateException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        root.mkdirs();
        // Both the storage directory and the public directory point at the pinned root.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
    }

    /** Plays the process's part at its start: the manifest's providers are started (Robolectric doesn't). */
    public static void startProviders() {
        // The authority has to match the provider's manifest entry, or setup fails.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.music.player.mp3player.white.firebaseinitprovider");
    }

    /**
     * Plays the system's part for the playback service: creates it and registers its binder for the app's
     * bind call. MediaUtils is loaded first on this (the main) thread, as MainActivity does in the app.
     */
    public static MediaPlaybackService startService() {
        try {
            // Forces MediaUtils' static initialisation on the calling thread before the service is
            // created.
            Class.forName(MediaUtils.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(context, MediaPlaybackService.class);
        // Only onCreate runs; onStartCommand is never called.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, bind).create().get();
        // Any later bindService for this component receives this very binder, so the app and the
        // returned instance share one service.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaPlaybackService.class), service.onBind(bind));
        return service;
    }
}
