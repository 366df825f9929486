/*
 * Checks MainActivity's startup and navigation with the permissions granted or denied. setUp loads
 * the samples and registers the service's binder, launch() builds MainActivity from the manifest's
 * launch intent, and tearDown takes it through pause, stop and destroy. The result of a permission
 * request is fed back by hand through onRequestPermissionsResult, and tap() sends real touch
 * events to the drawer list.
 */
package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import app.album.ui.PlaylistFragment;
import app.music.player.core.base.home.LibraryFragment;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;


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
        // The static is cleared so that a binding left over from an earlier test cannot satisfy
        // assertLibraryShown.
        MainActivity.playbackService = null;
        app = RuntimeEnvironment.getApplication();
        TestMedia.setUp();
        TestMedia.startService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through the rest of its lifecycle, so its teardown runs before
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher is MainActivity itself.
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
        // A non-null static shows the service connection was made.
        assertNotNull(MainActivity.playbackService);
    }

    @Test
    public void withStoragePermissionBindsTheServiceAndShowsTheLibrary() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();
        assertLibraryShown(activity);
        assertTrue(activity.mainReady);
        // No dialog of any kind was created when permission was already held.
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
        // Before the grant, neither the library nor the service connection exists.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
        assertNull(MainActivity.playbackService);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code has to match what the activity checks in its result callback.
        assertEquals(123, request.requestCode);
        assertFalse(activity.mainReady);

        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Robolectric does not answer permission requests, so the result is delivered directly.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, granted);
        idle();
        assertLibraryShown(activity);
    }

    static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // The point is the row's centre in the list's own coordinates, since getX and getY are
        // relative to the parent list.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN, well under the long-press timeout, so the list sees a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static boolean back(MainActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void drawerOpensSectionsAndBackClosesItFirst() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // With the drawer open, back is consumed by closing it, not by leaving the activity.
        assertTrue(back(activity));
        idle();
        drawer.computeScroll(); // the closing slide's last frame
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertLibraryShown(activity);

        drawer.openDrawer(GravityCompat.START, false);
        idle();
        RecyclerView list = activity.findViewById(R.id.drawerList);
        // Ten drawer entries.
        assertEquals(10, list.getAdapter().getItemCount());
        // getChildAt counts laid-out children, which match adapter positions while the list is
        // scrolled to the top.
        tap(list, 3);
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof PlaylistFragment);
        assertEquals(activity.getString(R.string.playlist), activity.getSupportActionBar().getTitle());

        // Back from a section returns to the library and does not exit.
        assertTrue(back(activity));
        idle();
        assertLibraryShown(activity);
    }

    @Test
    public void aDrawerTapWithoutPermissionAsksAndTheGrantStartsPlayback() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = launch();
        // The startup permission dialog is dismissed so the drawer tap is what triggers the next
        // request.
        ShadowDialog.getLatestDialog().dismiss();
        tap((RecyclerView) activity.findViewById(R.id.drawerList), 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivityWithEventBus.STORAGE_REQUEST, request.requestCode);
        // Without a grant, the tap shows no section.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_body));

        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // The grant alone brings up the library and the service connection.
        assertLibraryShown(activity);
    }
}
