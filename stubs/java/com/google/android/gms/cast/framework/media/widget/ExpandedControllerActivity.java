/*
 * Stand-in for the Cast framework's ExpandedControllerActivity, the full-screen remote control of the media
 * on the cast device: it shows the loaded title and toggles play/pause on the current session.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class ExpandedControllerActivity extends AppCompatActivity {
    private TextView titleView;
    private Button toggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds only a title and one button in code: no seek bar, artwork or cast button.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        toggleButton = new Button(this);
        root.addView(titleView);
        root.addView(toggleButton);
        setContentView(root);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteMediaClient client = remoteMediaClient();
                if (client != null) {
                    if (client.isPlaying()) {
                        client.pause();
                    } else {
                        client.play();
                    }
                }
                show();
            }
        });
        // Refreshes only here and after its own button, not when the session changes elsewhere.
        show();
    }

    private RemoteMediaClient remoteMediaClient() {
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    private void show() {
        RemoteMediaClient client = remoteMediaClient();
        boolean loaded = client != null && client.getMediaInfo() != null;
        titleView.setText(loaded ? client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE) : "");
        toggleButton.setText(loaded && client.isPlaying() ? "Pause" : "Play");
        toggleButton.setEnabled(loaded);
    }
}
