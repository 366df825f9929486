package com.music.player.mp3player.white.activity;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.music.player.mp3player.white.R;

import java.util.List;

import app.common.util.AppUtils;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of a screen that needs the storage permission and receives the app's events. Permission
 * results go through EasyPermissions, so @AfterPermissionGranted methods of the subclass run;
 * a grant asked for by requestStoragePermissions() calls onPermissionsGranted().
 */
public abstract class PermissionActivityWithEventBus extends Act_event_compat implements EasyPermissions.PermissionCallbacks {

    public static final int STORAGE_REQUEST = 124;
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public boolean hasStoragePermissions() {
        return AppUtils.hasPermissions(this, STORAGE_PERMISSIONS);
    }

    public void requestStoragePermissions() {
        AppUtils.requestPermissions(this, getString(R.string.sd_permi), STORAGE_REQUEST, STORAGE_PERMISSIONS);
    }

    public abstract void onPermissionsGranted();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == STORAGE_REQUEST && hasStoragePermissions()) {
            onPermissionsGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
