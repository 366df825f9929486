/*
 * Stand-in for the platform's media scanner, which lives beside its media provider and does not exist
 * under Robolectric: it reads each audio file's tags and duration (jaudiotagger) and puts its row into
 * the media store (MediaProvider); ScanReceiver answers the ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts
 * that apps send for a file (a file that is gone loses its row, a folder is scanned whole).
 */
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * scan walks a folder tree in sorted path order and hands each file to scanFile, which deletes
 * rows for a gone path, rejects unlisted extensions and otherwise inserts only the path; the other
 * columns come from withFileValues, which overlays the caller's values on the file's own name,
 * size, time, type and, for audio, its tags.
 */
public class MediaScanner {

    /**
     * Only these extensions count as media here; the platform scanner recognizes many more
     * formats, so a file of any other type is treated as non-media and gets no row.
     */
    private static final String[][] mimeTypes = {{"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
            {"ogg", "audio/ogg"}, {"flac", "audio/flac"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"},
            {"wma", "audio/x-ms-wma"}, {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
            {"gif", "image/gif"}, {"webp", "image/webp"}, {"bmp", "image/bmp"}};

    public static class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the platform's receiver, this one checks neither the intent's action nor that
            // the URI uses the file scheme, so any broadcast URI with a path is scanned.
            Uri data = intent.getData();
            if (data != null && data.getPath() != null) {
                scanFile(context, data.getPath());
            }
        }
    }

    /** Scans every audio and image file under dir, in path order; returns the ids of the audio rows. */
    public static long[] scan(Context context, File dir) {
        List<Long> ids = new ArrayList<>();
        scanTree(context, dir, ids);
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    private static void scanTree(Context context, File file, List<Long> ids) {
        // Unlike the platform scanner, this walk does not skip folders that hold a .nomedia file.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    scanTree(context, child, ids);
                }
            }
            return;
        }
        Uri uri = scanFile(context, file.getAbsolutePath());
        if (uri != null && uri.getPathSegments().contains("audio")) {
            ids.add(ContentUris.parseId(uri));
        }
    }

    /** Puts one file's row in (or refreshes it); returns its URI, or null for a gone or non-media file. */
    public static Uri scanFile(Context context, String path) {
        File file = new File(path);
        ContentResolver resolver = context.getContentResolver();
        if (file.isDirectory()) {
            scan(context, file);
            return null;
        }
        if (!file.exists()) {
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{path});
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{path});
            return null;
        }
        String mimeType = mimeType(file.getName());
        if (mimeType == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        return resolver.insert(mimeType.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] type : mimeTypes) {
            if (type[0].equals(extension)) {
                return type[1];
            }
        }
        return null;
    }

    // What the file itself says (name, size, time, type; for audio its tags and duration), overlaid by
    // the values the caller gave.
    static ContentValues withFileValues(ContentValues given, boolean audio) {
        String path = given.getAsString("_data");
        if (path == null || !new File(path).isFile()) {
            return given;
        }
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mimeType(file.getName()));
        if (audio) {
            readTags(file, values);
        } else {
            String name = file.getName();
            values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        values.putAll(given);
        return values;
    }

    private static void readTags(File file, ContentValues values) {
        Tag tag;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
            tag = audioFile.getTag();
        } catch (Exception e) {
            return;
        }
        if (tag == null) {
            return;
        }
        putText(values, "title", tag, FieldKey.TITLE);
        putText(values, "artist", tag, FieldKey.ARTIST);
        putText(values, "album", tag, FieldKey.ALBUM);
        putText(values, "album_artist", tag, FieldKey.ALBUM_ARTIST);
        putText(values, "composer", tag, FieldKey.COMPOSER);
        String genre = text(tag, FieldKey.GENRE);
        if (genre != null && genre.matches("\\(?\\d+\\)?")) {
            // ID3v1 genre numbers, written as "17" or "(17)", stand for their names.
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(genre.replaceAll("\\D", "")));
            genre = name != null ? name : genre;
        }
        if (genre != null) {
            values.put("genre", genre);
        }
        Integer year = leadingNumber(text(tag, FieldKey.YEAR));
        if (year != null) {
            values.put("year", year);
        }
        Integer track = leadingNumber(text(tag, FieldKey.TRACK));
        Integer disc = leadingNumber(text(tag, FieldKey.DISC_NO));
        if (track != null) {
            // As on the platform, a disc number makes the track disc * 1000 + track.
            values.put("track", disc != null ? disc * 1000 + track : track);
        }
    }

    private static void putText(ContentValues values, String column, Tag tag, FieldKey key) {
        String text = text(tag, key);
        if (text != null) {
            values.put(column, text);
        }
    }

    private static String text(Tag tag, FieldKey key) {
        try {
            String text = tag.getFirst(key);
            return text == null || text.trim().isEmpty() ? null : text.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer leadingNumber(String text) {
        if (text == null) {
            return null;
        }
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 || end > 9 ? null : Integer.valueOf(text.substring(0, end));
    }

    /** The picture embedded in an audio file's tag, or null. */
    static byte[] readArtwork(File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }
}
