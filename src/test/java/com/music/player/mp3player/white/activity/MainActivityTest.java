package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.music.player.core.base.home.LibraryFragment;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

import app.util.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    Application app;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        MainActivity.playbackService = null;
        app = RuntimeEnvironment.getApplication();
        TestMedia.setUp();
        // In the app, MainActivity.onCreate loads MediaUtils on the main thread (its handlers need
        // that thread's looper) before the service exists; the host creating the service first
        // loads it there too.
        Class.forName(MediaUtils.class.getName());
        Intent bind = new Intent(app, MediaPlaybackService.class);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void assertLibraryShown(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(shown instanceof LibraryFragment);
        assertEquals(0, activity.currentSection);
        assertEquals(activity.getString(R.string.library), activity.getSupportActionBar().getTitle());
        assertNotNull(MainActivity.playbackService);
    }

    @Test
    public void withStoragePermissionBindsTheServiceAndShowsTheLibrary() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();
        assertLibraryShown(activity);
        assertTrue(activity.mainReady);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionAsksThenStartsOnceGranted() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.permission_needed), title.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
        assertNull(MainActivity.playbackService);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertFalse(activity.mainReady);

        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(123, request.requestedPermissions, granted);
        idle();
        assertLibraryShown(activity);
    }
}
