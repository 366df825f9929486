/*
 * Static helpers with no shared state: permission checks and requests through EasyPermissions,
 * colour darkening, loading a saved equalizer preset with Gson, store links, package checks, and
 * loading a native ad into a layout.
 */
package app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.gson.Gson;
import com.music.player.mp3player.white.audio.activ.EqualizerActivity;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permissions, colours, store links and the native ad shown at the bottom of the screens.
 */
public class AppUtils {

    public static boolean hasPermissions(Context context, String[] perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    // Shows the rationale first when the system asks for one; the result comes back through
    // the activity's onRequestPermissionsResult.
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String[] perms) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    // Each colour channel scaled by (1 - factor); alpha kept. Used for the status bar tint.
    public static int darkenColor(int color, double factor) {
        // For example, a factor of 0.2 turns a red of 200 into 160. A factor of 0 leaves the
        // colour unchanged, and a factor of 1 gives black.
        double scale = 1d - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * scale),
                (int) (Color.green(color) * scale), (int) (Color.blue(color) * scale));
    }

    // A custom preset is stored as JSON under its own name; null when there is none.
    public static EqualizerActivity.Preset loadPreset(SharedPreferences prefs, String name) {
        String json = prefs.getString(name, null);
        // Gson maps the JSON back to the Preset class, and malformed JSON makes fromJson throw.
        return json == null ? null : new Gson().fromJson(json, EqualizerActivity.Preset.class);
    }

    public static Uri getStoreUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 request no extra details, because only whether the lookup succeeds
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The container stays hidden until an ad is loaded into it; a paid user (key_ip, the remove-ads
    // purchase) gets none.
    public static void loadNativeAd(final Activity activity, final NativeAdLayout nativeAdLayout) {
        if (nativeAdLayout == null) {
            return;
        }
        // Hidden first so that nothing stays visible while this ad loads or if no ad arrives.
        nativeAdLayout.setVisibility(View.GONE);
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_ip", false)) {
            return;
        }
        final NativeAd nativeAd = new NativeAd(activity, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a late callback after the activity has started finishing, and a callback
                // for any other ad object.
                if (activity.isFinishing() || ad != nativeAd) {
                    return;
                }
                // Old views are removed so that repeated loads into the same layout do not stack
                // ads.
                nativeAdLayout.removeAllViews();
                nativeAdLayout.addView(NativeAdView.render(activity, nativeAd));
                nativeAdLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // After a load error the layout stays hidden.
                nativeAdLayout.setVisibility(View.GONE);
            }
        });
        nativeAd.loadAd();
    }
}
