/*
 * Opens an audio Uri from an incoming intent in a floating player service. onCreate requires
 * intent data. On API 23 and above it first makes sure the app may draw overlays, sending the user
 * to the system setting with request code 2084 when it may not. SDpermissionReq then checks the
 * storage permission and either starts the service directly or begins an async query through
 * AlbumIdQueryHandler. startPlaybackService sends fltser the Uri and albumId and always finishes
 * this activity.
 */
package com.music.player.mp3player.white.audio.activ;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import app.ui.preview.AlbumIdQueryHandler;

import com.music.player.mp3player.white.activity.PermissionActivity;
import com.music.player.mp3player.white.audio.service.fltser;

import pub.devrel.easypermissions.AfterPermissionGranted;

public class Audio_prev_flt extends PermissionActivity  {

    /**
     * -1 marks an unknown album. The value is forwarded unchanged as the "id" extra.
     */
    public long albumId = -1L;
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay-settings result, code 2084, is handled. If the permission is still
        // refused, the activity closes.
        switch (requestCode) {
            case 2084:
                boolean overlayAllowed = true;
                // Below API 23, overlay permission is granted at install, so the flag stays true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    overlayAllowed = Settings.canDrawOverlays(Audio_prev_flt.this);
                }
                if (overlayAllowed) {
                    SDpermissionReq();
                } else {
                    Audio_prev_flt.this.finish();
                }
                break;
        }
    }

    /**
     * EasyPermissions calls this method again once request 123 is granted. Storage requests made
     * through requestStoragePermission therefore resume here.
     */
    @AfterPermissionGranted(123)
    private void SDpermissionReq() {

        if (hasStoragePermission()) {
            if (dataUri == null) {
                return;
            }
            final String scheme = dataUri.getScheme();

            // A Uri without a scheme skips the query, and the service starts at once with albumId
            // as it stands.
            if (scheme == null || scheme.isEmpty()) {
                startPlaybackService();
                return;
            }

            AsyncQueryHandler queryHandler = new AlbumIdQueryHandler(this, getContentResolver());

            // Media store Uris ask for the album id, title and artist. Other content providers are
            // queried with a null projection, which returns all columns.
            if (scheme.equals("content")) {
                if (dataUri.getAuthority().equals(MediaStore.AUTHORITY)) {

                    queryHandler.startQuery(0, null, dataUri,

                            new String[]{

                                    MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST

                            }, null, null, null
                    );
                } else {

                    queryHandler.startQuery(0, null, dataUri, null, null, null, null);
                }
            } else if (scheme.equals("file")) {
                // A file Uri is matched to a track by its path in the external audio table's DATA
                // column. Any scheme other than content or file starts no query.
                final String path = dataUri.getPath();
                queryHandler.startQuery(0, null,
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{

                                MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
                                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST

                        },
                        MediaStore.Audio.AudioColumns.DATA + "=?",
                        new String[]{path}, null);
            }
        } else {
            requestStoragePermission();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }


        dataUri = intent.getData();
        if (dataUri == null) {
            finish();
            return;
        }
        boolean overlayAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(Audio_prev_flt.this);
        }
        if (!overlayAllowed) {
            // The package Uri opens this app's overlay permission page. Its result returns to
            // onActivityResult with code 2084.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 2084);
        } else {
            SDpermissionReq();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Set in onCreate from the intent data; read by SDpermissionReq and startPlaybackService.
     */
    public Uri dataUri;

    public final void startPlaybackService() {
        try {

            //create a new Intent for the floating player service
            Intent intent = new Intent(this, fltser.class);

            // The service is started with this exact action string.
            intent.setAction("video.player.videoplayer.music.player.musicplayer.ACTION_START");

            //add the data uri and the album id as extras
            intent.putExtra("uri", dataUri.toString());
            // The id goes out as a decimal string, "-1" when albumId was never set.
            intent.putExtra("id", "" + albumId);

            // startService returns at once; playback happens in fltser.
            startService(intent);

        } catch (final SecurityException ignored) {
            ignored.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after both success and any caught exception, so this activity never stays open
        // after this call.
        finish();
    }
}
