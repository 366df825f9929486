package com.music.player.mp3player.white.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.music.player.mp3player.white.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of a screen that asks for storage access through EasyPermissions with request 123, so that the
 * subclass's @AfterPermissionGranted(123) method runs again once it is granted.
 */
public abstract class PermissionActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    public static final int STORAGE_REQUEST = 123;

    public boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void requestStoragePermission() {
        EasyPermissions.requestPermissions(this, getString(R.string.sd_permi), STORAGE_REQUEST,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
