package com.music.player.mp3player.white.audio.activ;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.preview.AccessAudioClickListener;
import app.ui.preview.CutClickListener;
import app.ui.preview.PlayClickListener;
import app.ui.preview.PreviewQueryHandler;
import app.ui.preview.SendClickListener;

import com.music.player.mp3player.white.R;

import java.io.File;

/**
 * The in-app preview player: plays the audio of the ACTION_VIEW intent (a FileProvider or file
 * URI) in a small screen with its title and cover. Once the track's media-store row is found, it
 * offers play in the main player, send, cut and delete.
 */
public class Audio_preview extends AppCompatActivity {

    public long trackId = -1L;
    public MediaPlayer player;
    public ImageView albumArt;
    public TextView titleView;
    public View[] menuViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_preview);
        albumArt = findViewById(R.id.img_cover);
        titleView = findViewById(R.id.txt_title);
        menuViews = new View[]{findViewById(R.id.open_button), findViewById(R.id.btn_send),
                findViewById(R.id.btn_cut), findViewById(R.id.btn_delete)};
        menuViews[0].setOnClickListener(new PlayClickListener(this));
        menuViews[1].setOnClickListener(new SendClickListener(this));
        menuViews[2].setOnClickListener(new CutClickListener(this));
        menuViews[3].setOnClickListener(new AccessAudioClickListener(this));
        setMenuEnabled(false);
        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null)
                    return;
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
            }
        });

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        titleView.setText(uri.getLastPathSegment());
        try {
            player = new MediaPlayer();
            player.setDataSource(this, uri);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            stopPreview();
        }
        new PreviewQueryHandler(this, getContentResolver()).startQuery(0, null,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{getFilePath(uri)}, null);
    }

    /** The file behind a file URI or one of this app's FileProvider URIs ("external" root). */
    public static String getFilePath(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = uri.getPath();
        if (path != null && path.startsWith("/external/"))
            return new File(Environment.getExternalStorageDirectory(), path.substring("/external/".length())).getAbsolutePath();
        return String.valueOf(path);
    }

    /** Starts the preview once the track's title and cover are known. */
    public static void onQueryFinished(Audio_preview preview) {
        if (preview.player != null && !preview.player.isPlaying())
            preview.player.start();
    }

    public void setMenuEnabled(boolean enabled) {
        for (View view : menuViews)
            view.setEnabled(enabled);
    }

    public void stopPreview() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPreview();
        super.onDestroy();
    }
}
