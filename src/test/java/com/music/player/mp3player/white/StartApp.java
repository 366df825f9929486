/*
 * Runs the whole app once and dumps what it shows. start() prepares the media store, providers and
 * the bound playback service through TestMedia, launches the manifest's launcher activity, then
 * calls show() before and after opening the drawer. show() prints visible texts from the window
 * and from any showing dialog, then renders the window into a PNG. Every state change is followed
 * by idle() so that posted and delayed main-thread work has run before anything is captured.
 */
package com.music.player.mp3player.white;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program as the README says (not part of the test run): fills the media store from
 * the folder named by -Dmusic (default: the samples), creates the playback service and registers
 * its binder the way the system would, launches the launcher activity from its launcher intent,
 * then prints the texts on the screen and writes target/start/main.png; then opens the drawer
 * and does the same into drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch: with these permissions denied, MainActivity shows a permission
        // dialog instead of its library.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // An unset or empty property becomes null, which TestMedia.setUp takes as the bundled
        // samples.
        String music = System.getProperty("music", "");
        TestMedia.setUp(music.isEmpty() ? null : new File(music));

        // Providers and the service binder must be in place before the activity is built, because
        // the activity binds during setup.
        TestMedia.startProviders();
        TestMedia.startService();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is read from the manifest rather than named here. A missing launch intent
        // fails with a NullPointerException, and a non-Activity class fails with a
        // ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        show(activity, "main");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false skips the slide animation, so the drawer is fully open after a single
        // idle.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        show(activity, "drawer");
    }

    static void idle() {
        // Advances the main looper's clock by 2 seconds and runs everything that falls due in that
        // span. Work delayed longer than that stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " ==");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The latest dialog may already have been dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap matches the laid-out window. Under the qualifiers above, the screen is 360 by
        // 640 dp at xhdpi's factor of 2, which is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dstart.out overrides the folder. The default is resolved against the working directory.
        File out = new File(System.getProperty("start.out", "target/start"), name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("-> " + out.getPath());
    }

    static void printTexts(View view) {
        // Any view that is not VISIBLE, or has no on-screen area, is skipped along with its whole
        // subtree. As a result, texts clipped away or moved off-screen are not printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are skipped. EditText is a TextView, so typed text is printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so texts come out in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
