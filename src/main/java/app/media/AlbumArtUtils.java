/*
 * Works with album art in MediaStore. deleteAlbumArt looks up an album's art file path through a
 * guarded query helper and deletes that file. hasAlbumArt opens the art stream for an album id and
 * reads its bounds. It then decodes a heavily subsampled copy and reports whether the decode
 * produced a bitmap.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileDescriptor;

public class AlbumArtUtils {
    /**
     * Shared static option objects: RGB_565 uses two bytes per pixel and has no alpha channel.
     */
    public static final BitmapFactory.Options albumArtOptions = new BitmapFactory.Options();
    public static final BitmapFactory.Options albumArtDecodeOptions = new BitmapFactory.Options();
    /**
     * Appending an album id to this base gives that album's art URI.
     */
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");


    static {
        albumArtOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        albumArtOptions.inDither = false;
        albumArtDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        albumArtDecodeOptions.inDither = false;
    }

    public static boolean deleteAlbumArt(final Context context, final long albumId) {
        String path = null;
        // The id is a long concatenated into the selection, so it needs no quoting; the cursor may
        // be null.
        final Cursor query = getCursor(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"album_art"}, "_id=" + albumId);
        if (query != null) {
            try {
                // Only exactly one matching row yields a path; zero or several rows leave path
                // null and the method returns false.
                if (query.getCount() != 0 && query.getCount() == 1) {
                    // Moves from before-first onto the single row.
                    query.moveToNext();
                    path = query.getString(0);
                }
            } finally {
                // The finally block closes the cursor even if reading the column throws.
                query.close();
            }
        }

        boolean deleted = false;
        // Returns false when there is no path, the file is missing or the delete fails. Only the
        // file is removed; the MediaStore row is not touched here.
        if (path != null) {
            final File file = new File(path);
            deleted = false;
            if (file.exists()) {
                deleted = file.delete();
            }
        }
        return deleted;
    }

    @Nullable
    private static Cursor getCursor(final Context context, final Uri uri, final String[] array, final String s) {
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        if (contentResolver != null) {
            try {
                cursor = contentResolver.query(uri, array, s, null, null);
            }
            catch (UnsupportedOperationException ex) {}
        }
        return cursor;
    }

    public static Boolean hasAlbumArt(final Context context, final long albumId) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri withAppendedId = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        Bitmap decodeFileDescriptor = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;

        try {
            // If the album has no art, opening throws; the catch below turns that into false.
            final ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(withAppendedId, "r");
            if (openFileDescriptor != null) {
                final FileDescriptor fileDescriptor = openFileDescriptor.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fileDescriptor, (Rect) null, options);
                int height = options.outHeight;
                final int outWidth = options.outWidth;
                int sampleSize;
                // A failed bounds pass leaves non-positive sizes, which also fall into this
                // branch.
                if (height <= 10 && outWidth <= 10) {
                    sampleSize = 1;
                } else {
                    height /= 2;
                    final int halfWidth = outWidth / 2;
                    int scale = 1;
                    // Doubles the scale until either halved side divided by it is at most 10.
                    // Example: 500x300 gives halves 250 and 150; scales 1, 2, 4 and 8 pass, and at
                    // 16, 150/16=9 stops the loop, so the sample size is 16.
                    while (true) {
                        sampleSize = scale;
                        if (height / scale <= 10) {
                            break;
                        }
                        sampleSize = scale;
                        if (halfWidth / scale <= 10) {
                            break;
                        }
                        scale *= 2;
                    }
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                // A non-null bitmap here is what makes the method return true.
                decodeFileDescriptor = BitmapFactory.decodeFileDescriptor(fileDescriptor, (Rect) null, options);
                openFileDescriptor.close();
            }
        } catch (Exception ex) {
        }
        return decodeFileDescriptor != null;
    }
}
