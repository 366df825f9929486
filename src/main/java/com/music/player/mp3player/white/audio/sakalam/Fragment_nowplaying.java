/*
 * Runs a compact now-playing bar that shows the current track's title, artist and album cover,
 * with play/pause and next controls. All state is read from the static
 * MainActivity.playbackService; while that is null the buttons do nothing and the bar hides
 * itself. The views are refreshed in onResume and whenever a matching string event arrives through
 * EventBus on the main thread. updateTrackInfo sets the text and visibility, and updatePlayButton
 * chooses the button icon. lastAlbumId holds the album whose cover was last requested, so the
 * image loader is called only when the album changes.
 */
package com.music.player.mp3player.white.audio.sakalam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.album.ui.BaseFragment;

import app.util.MediaUtils;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.activ.Activity_Playback;
import com.music.player.mp3player.white.extras.PlayPauseView;

import media.playback.IMediaPlaybackService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class Fragment_nowplaying extends BaseFragment {

    public ImageView coverView;
    public TextView titleView, artistView;
    public ImageView nextButton;
    public PlayPauseView playPauseButton;
    /**
     * -1 never equals an album id that passes the albumId > 0 test, so the first real album always
     * triggers a cover load.
     */
    public float lastAlbumId=-1;
    public View rootView;

    public Fragment_nowplaying()
    {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_nowplaying, container, false);
        coverView = rootView.findViewById(R.id.cover);
        titleView = rootView.findViewById(R.id.title);
        artistView = rootView.findViewById(R.id.artist);

        playPauseButton = rootView.findViewById(R.id.btn_play);
        playPauseButton.requestFocus();
        playPauseButton.setOnClickListener(playPauseListener);

        nextButton = rootView.findViewById(R.id.menu_next);
        nextButton.setOnClickListener(nextListener);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the bar outside the two buttons opens Activity_Playback.
                startActivity(new Intent(getContext(), Activity_Playback.class));
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public final View.OnClickListener playPauseListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePlayPause(Fragment_nowplaying.this);
                }
            };

    public final View.OnClickListener nextListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    IMediaPlaybackService playbackService = MainActivity.playbackService;
                    if (playbackService == null)
                        return;
                    try {
                        // Passes the current play state into next(); any exception from either
                        // call is swallowed, leaving the bar unchanged.
                        playbackService.next(playbackService.isPlaying());
                    } catch (Exception ignored) {
                    }
                }
            };

    public static void togglePlayPause(Fragment_nowplaying fragment) {
        try {
            IMediaPlaybackService playbackService = MainActivity.playbackService;
            if (playbackService == null)
                return;
            if (playbackService.isPlaying()) {
                playbackService.pause();
            } else {
                playbackService.play();
            }
        } catch (Exception ignored) {
        }

    }
    /**
     * The null check covers calls made before onCreateView has run; a null service counts as not
     * playing and shows the play icon.
     */
    public final void updatePlayButton() {
        try {
            if (playPauseButton == null)
                return;
            IMediaPlaybackService playbackService = MainActivity.playbackService;
            if (playbackService != null && playbackService.isPlaying()) {
                playPauseButton.showPause();
            } else {
                playPauseButton.showPlay();
            }
        } catch (Exception ignored) {
        }

    }

    public final void updateTrackInfo() {
        if(rootView==null)
            return;
        try {
            IMediaPlaybackService playbackService = MainActivity.playbackService;
            // An audio id of -1 hides the bar and leaves the old text and cover in place.
            if (playbackService != null &&  playbackService.getAudioId()!=-1) {
                rootView.setVisibility(View.VISIBLE);
            } else{
                rootView.setVisibility(View.GONE);
                return;
            }
            // This inner try keeps the visibility already set even if reading the title, artist or
            // album fails.
            try {
                titleView.setText(playbackService.getTrackTitle());

                String artist = playbackService.getArtistName();
                // The placeholder artist "<unknown>" is shown as an empty label instead.
                if ("<unknown>".equals(artist))
                    artist = "";
                artistView.setText(artist);

                playbackService.getTotalDuration();
                // Reload the cover only when the album has changed
                long albumId = playbackService.getAlbumId();
                if (albumId > 0 &&  lastAlbumId != albumId) {
                    lastAlbumId = albumId;
                    ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, new ImageViewAware(coverView), MediaUtils.smallImageOptions, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        updateTrackInfo();
        updatePlayButton();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes updateTrackInfo return early for events that arrive after the
        // views are destroyed while the fragment itself still exists.
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String eventbusstring)
    {
        if(eventbusstring==null)
            return;

        // Metadata changes refresh both the text and the button, while a play-state change only
        // touches the button.
        if(eventbusstring.equals("updatenowplaying")||eventbusstring.equals("com.android.music.metachanged_aby"))
        {
            updateTrackInfo();
            updatePlayButton();
        }
        else if(eventbusstring.equals("com.android.music.playstatechanged_aby"))
        { updatePlayButton();}
        else if(eventbusstring.equals("artreplaced"))
        {
            // Clears the cached album id (no album has -1) so the cover is loaded again
            lastAlbumId=-1;
        }
        else if(eventbusstring.equals("thmclr"))
        {
        }
        else if(eventbusstring.equals("com.android.music.queuechanged")||eventbusstring.equals("com.android.music.castupdateconnected")||eventbusstring.equals("com.android.music.castupdatenotconnected"))
        {}

    }
}
