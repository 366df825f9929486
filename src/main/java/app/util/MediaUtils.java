/*
 * Static helpers for a music player that share no mutable state apart from the public key strings.
 * The storage root and three image-loader display option sets are built once when the class loads.
 * Other helpers check Play Services, test paths and files, convert dp units, and read screen and
 * layout facts. Further helpers start fayalaccessaudio with a list of paths, write tags or artwork
 * into audio files with jaudiotagger, look up a content URI's data path, tint the action mode bar,
 * and blur bitmaps with RenderScript. blurBitmap depends on copyBitmap.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.music.player.mp3player.white.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.music.player.mp3player.white.activity.fayalaccessaudio;

import app.media.AlbumArtUtils;
import app.media.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

@SuppressWarnings({"deprecation", "Range", "WeakerAccess", "ResultOfMethodCallIgnored"})
public class MediaUtils {

    // A path matches only if its lower-cased form ends with one of these six suffixes.
    private static final String[] sAudioExtensions = {
            ".mp3", ".ogg", ".wav", ".aac", ".amr", ".m4a"
    };

    public static final int whiteColor = Color.parseColor("#FFFFFF");

    // Read once at class load; isLocalStoragePath compares paths against this prefix.
    public static final String storageRoot = Environment.getExternalStorageDirectory().getPath();

    public static String minRateKey = "min_rate";
    public static String interDelaySecKey = "inter_delay_sec";
    public static String showInterstitialKey = "show_interstitial";
    // All three sets decode to RGB_565 with disk caching off. They differ in their memory caching,
    // load delay and displayer.
    public static final DisplayImageOptions smallImageOptions, imageOptions, cachedImageOptions;

    static {
        Color.parseColor("#30FFFFFF");
        Color.parseColor("#42A5F5");

        // display options for the image loader, all decoding to RGB_565
        DisplayImageOptions.Builder smallBuilder = new DisplayImageOptions.Builder();
        // Each builder gets a no-argument Handler, which binds to the Looper of the thread loading
        // the class, so that thread must have one.
        smallBuilder.resetViewBeforeLoading(true);
        smallBuilder.delayBeforeLoading(0);
        smallBuilder.cacheInMemory(true);
        smallBuilder.cacheOnDisk(false);
        smallBuilder.considerExifParams(false);
        smallBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        smallBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        smallBuilder.handler(new Handler());
        smallImageOptions = smallBuilder.build();

        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.resetViewBeforeLoading(true);
        imageBuilder.cacheInMemory(true);
        imageBuilder.cacheOnDisk(false);
        imageBuilder.considerExifParams(false);
        imageBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        imageBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageBuilder.handler(new Handler());
        imageOptions = imageBuilder.build();

        DisplayImageOptions.Builder cachedBuilder = new DisplayImageOptions.Builder();
        // Only this option set gets a displayer and a delay of 100; it also turns the memory cache
        // off where the others turn it on.
        cachedBuilder.displayer(new FadeInBitmapDisplayer(1000));
        cachedBuilder.resetViewBeforeLoading(true);
        cachedBuilder.delayBeforeLoading(100);
        cachedBuilder.cacheInMemory(false);
        cachedBuilder.cacheOnDisk(false);
        cachedBuilder.considerExifParams(false);
        cachedBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        cachedBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        cachedBuilder.handler(new Handler());
        cachedImageOptions = cachedBuilder.build();
    }

    // Returns true only when the availability check reports SUCCESS. A user-recoverable error
    // shows Google's error dialog with request code 2404 when showErrorDialog is set. Any other
    // error, and any exception, returns false without a dialog.
    public static boolean checkPlayServices(Activity activity, boolean showErrorDialog) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int resultCode =
                    googleAPI.isGooglePlayServicesAvailable(activity, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtilLight.isUserRecoverableError(resultCode)) {
                    if (showErrorDialog) {
                        googleAPI.getErrorDialog(
                                activity,
                                resultCode,
                                2404
                        ).show();
                    }
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // A max of 0 or less returns 0 instead of letting nextInt throw IllegalArgumentException.
    // Otherwise the result is in 0..max-1, so max 3 gives 0, 1 or 2. A new Random is made on every
    // call.
    public static int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        Random rand = new Random();
        return rand.nextInt(max);
    }

    public static boolean isAudioFile(String path) {
        // match the lower-cased path against the known audio extensions
        boolean isAudioFile = false;
        try {
            // The default locale is used for lower-casing, so "/Music/Song.M4A" matches ".m4a" and
            // "a.flac" does not. A null path throws here, and the catch turns that into false.
            String lowPath = path.toLowerCase(Locale.getDefault());
            for (int i = 0; i < sAudioExtensions.length; i++) {
                if (lowPath.endsWith(sAudioExtensions[i])) {
                    isAudioFile = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAudioFile;

    }

    // A null or empty list starts nothing. The extra keys "paths" and "oprtn" must match what
    // fayalaccessaudio reads.
    public static void launchPlayerWithPaths(Context context, ArrayList<String> paths, int operationType) {
        if (paths == null)
            return;
        if (paths.size() < 1)
            return;

        Bundle b = new Bundle();
        b.putStringArrayList("paths", paths);
        b.putInt("oprtn", operationType);
        Intent intent = new Intent();
        intent.setClass(context, fayalaccessaudio.class);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // Uses the context's display metrics and keeps the fraction, so 16 dp at density 2.0 returns
    // 32.0.
    public static float dipToPixels(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    // Uses the system density rather than a context's and truncates toward zero, so 3 dp at
    // density 1.5 gives 4.5, returned as 4.
    public static int dpToPixelsSystem(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    // contentUri is used as a plain file path. A non-null trackInfo.file selects artwork mode,
    // which replaces the embedded picture. Otherwise title, artist, album and, when valid, year
    // and track are written. Returns true only after the commit and the scan request both finish,
    // and false on an empty path or any exception.
    public static boolean writeTagsToFile(Activity activity, TrackInfo trackInfo) {
        if (trackInfo == null || trackInfo.contentUri == null || "".equals(trackInfo.contentUri))
            return false;

        File f = new File(trackInfo.contentUri);
        try {
            AudioFile audioFile = null;
            try {
                audioFile = AudioFileIO.read(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Tag tag = null;
            if (audioFile != null) {
                // create a default tag when the file has none
                if (audioFile.getTag() == null) {
                    audioFile.setTag(audioFile.createDefaultTag());
                }
                tag = audioFile.getTag();
                // This sets a jaudiotagger option on the shared singleton, so it affects every
                // later tag operation in the process.
                TagOptionSingleton.getInstance().setAndroid(true);
            }

            if (trackInfo.file != null) {
                AndroidArtwork artwork = new AndroidArtwork();
                artwork.setFromFile(trackInfo.file);
                try {
                    // Existing artwork is removed only when getArtworkList returns a list. A
                    // failure there is logged, and the new artwork is still set.
                    final List<Artwork> artworkList = tag.getArtworkList();
                    if (artworkList != null) {
                        tag.deleteArtworkField();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tag.setField(artwork);
            } else {
                tag.setField(FieldKey.TITLE, trackInfo.title);
                tag.setField(FieldKey.ARTIST, trackInfo.artist);
                tag.setField(FieldKey.ALBUM, trackInfo.album);
                // Only four-digit years are written: 2019 is kept, while 99 or 0 is skipped. The
                // track number is written only when positive.
                if (trackInfo.year > 999 && trackInfo.year < 10000)
                    tag.setField(FieldKey.YEAR, String.valueOf(trackInfo.year));
                if (trackInfo.trackNumber > 0)
                    tag.setField(FieldKey.TRACK, String.valueOf(trackInfo.trackNumber));
            }

            // write the changed tag back to the file
            audioFile.commit();
            if (trackInfo.file != null) {
                // In artwork mode, stored album art is deleted through AlbumArtUtils, keyed by
                // dateModified, whenever that value is 0 or more.
                if (trackInfo.dateModified > -1) {
                    AlbumArtUtils.deleteAlbumArt(activity, trackInfo.dateModified);
                }
            }
            // The edited path is passed to MediaStoreUtils.scanFile after the write.
            MediaStoreUtils.scanFile(activity, trackInfo.contentUri);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, and the value comes from the first row. A null
            // cursor, an empty result or an exception gives null. The finally block closes the
            // cursor in every case.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            System.out.println("getRealPathFromURI error");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static boolean isLocalStoragePath(String filepath) {
        if (filepath == null) return false;

        if (filepath.startsWith("file://")) {
            filepath = filepath.substring(7);
        }
        if (!filepath.startsWith("/")) {
            return false;
        }
        if (filepath.startsWith(storageRoot)) {
            return true;
        }
        return false;

    }

    public static int getScreenHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Height comes from the default display's metrics.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    // The annotation only suppresses a lint check. getLayoutDirection exists from API 17, so
    // callers must run on that level or later.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtlLayout(Resources res) {
        if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return true;
        }
        return false;
    }

    public static boolean isTaskFinished(AsyncTask task) {
        // True only for a non-null task whose status is FINISHED. Null, PENDING and RUNNING tasks
        // all return false.
        return !(task == null || task.getStatus() != AsyncTask.Status.FINISHED);
    }

    public static void applyActionBarColor(Activity activity) {
        try{
            Window window = activity.getWindow();
            // The action mode bar is looked up in the decor view and tinted only if it is present.
            // Any exception is logged and ignored.
            View mActionBarBackgroundView = window.getDecorView().findViewById(R.id.action_mode_bar);
            if (mActionBarBackgroundView != null) {
                mActionBarBackgroundView.setBackgroundColor(MyApplication.primaryColor);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Blur given [original] [Bitmap] using RenderScript
     *
     * @param context Context of requesting module
     * @param bitmap valid [Bitmap] image that needs to be blurred
     * @param radius blur radius
     * @return Blurred bitmap, or null if it could not be created
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        Bitmap outputBitmap = null;
        try {
            // The input is first copied to an ARGB_8888 bitmap. If copying throws, the original
            // bitmap is used as the input.
            bitmap = copyBitmap(bitmap);
        } catch (Exception e){
            e.printStackTrace();
        }

        RenderScript renderScript = null;
        try {
            // Created before any RenderScript call; any failure below returns null instead.
            outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            renderScript = RenderScript.create(context);

            final Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
            final Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

            // U8_4 matches the four 8-bit channels of ARGB_8888. The radius is passed unchanged;
            // ScriptIntrinsicBlur accepts values above 0 up to 25, so others throw and lead to
            // null.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blurScript.setInput(tmpIn);
            blurScript.setRadius(radius);
            blurScript.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
        } catch (Exception e){
            e.printStackTrace();
            outputBitmap = null;
        } catch (Throwable t) {
            outputBitmap = null;
        } finally {
            // The RenderScript context is destroyed whether the blur succeeded or failed.
            if (renderScript != null) {
                renderScript.destroy();
            }
        }
        return outputBitmap;
    }

    public static Bitmap copyBitmap(Bitmap source) {
        // Copies via one int per pixel, so a 100x50 source needs 5000 ints. getPixels yields ARGB
        // values whatever the source config, and they are written into a new ARGB_8888 bitmap of
        // the same size.
        int pixels[] = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        Bitmap destination = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        destination.setPixels(pixels, 0, destination.getWidth(), 0, 0, destination.getWidth(), destination.getHeight());
        return destination;
    }

}
