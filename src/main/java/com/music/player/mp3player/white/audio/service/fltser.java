/*
 * Runs a floating music player overlay as a started service. onCreate inflates two overlay windows
 * (a draggable player bubble and a trash target) and builds a single ServicePlayer. An
 * ACTION_START intent to onStartCommand loads a URI, prepares it asynchronously and puts the
 * service in the foreground, and tapping the notification sends the stop action. When preparation
 * finishes, onPrepared starts playback, requests audio focus and starts a progress loop in which
 * each handler message calls updateProgress, whose return value sets the delay before the next
 * update. The seek bar uses a 0 to 1000 scale mapped onto the track duration, and seekPosition
 * holds a pending user seek (-1 when none) that overrides the player position in the display.
 */
package com.music.player.mp3player.white.audio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class fltser
extends Service
implements
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    SeekBar.OnSeekBarChangeListener
{
    public NotificationManager notificationManager;
    public ServicePlayer mediaPlayer;
    public WindowManager windowManager;
    public View floatingView;
    public View trashView;
    public ImageView playButton;
    public ImageView coverView;
    public SeekBar seekBar;
    public TextView currentTimeView;
    public TextView totalTimeView;
    /**
     * Track length in milliseconds, set from getDuration in onPrepared and used as the divisor for
     * progress; every division by it is guarded by a duration > 0 check except the refresh-delay
     * estimate.
     */
    public int duration;
    /**
     * Position in milliseconds chosen on the seek bar but not yet cleared; -1 means no pending
     * seek, and while it is set updateProgress shows it instead of the player position.
     */
    public long seekPosition = -1;
    /**
     * elapsedRealtime of the last committed seek; it is reset to 0 at touch start so the first
     * drag change commits at once.
     */
    public long lastSeekTime;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress never
     * moves the thumb, so the bar does not fight the finger.
     */
    public boolean userSeeking = false;
    public SharedPreferences prefs;
    /**
     * Set only when a transient focus loss paused a track that was playing; the next focus gain
     * consumes it and resumes playback.
     */
    public boolean resumeOnFocus;

    public final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focus) {
            MediaPlayer player = mediaPlayer;
            if (player == null) {
                // With no player left there is nothing to pause or resume, so focus is given up
                // and no further callbacks arrive.
                audioManager.abandonAudioFocus(this);
                return;
            }
            switch (focus) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeOnFocus) {
                        resumeOnFocus = false;
                        startPlayback(fltser.this);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss clears the resume flag, so a later gain does not restart
                    // playback the user has lost.
                    resumeOnFocus = false;
                    player.pause();
                    break;
                // Ducking is treated like a transient loss: the track is paused rather than played
                // at a lower volume, and resumes on gain.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer.isPlaying()) {
                        resumeOnFocus = true;
                        player.pause();
                    }
                    break;
            }
            // Runs after every focus change; when the player ended up paused, updatePlayButton
            // also removes the pending progress message and so stops the loop.
            updatePlayButton();
        }
    };

    public static long updateProgressOf(fltser service) {
        return service.updateProgress();
    }

    /**
     * Returns quietly if the audio manager or player is absent; start on a player in the wrong
     * state throws IllegalStateException, which is only printed. Focus is requested before start,
     * and scheduleProgress(200) restarts the progress loop that a pause stopped.
     */
    public static void startPlayback(fltser service) {
        if (service.audioManager == null || service.mediaPlayer == null) {
            return;
        }
        try {
            service.audioManager.requestAudioFocus(service.mAudioFocusListener, 
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            service.mediaPlayer.start();
            service.scheduleProgress(200);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void openMainActivity(fltser service) {
        Intent intent = new Intent(service, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    public static void stopServiceOf(fltser service) {
        service.stopPlayerService();
    }

    /**
     * stopForeground(true) also removes the notification; releasing the player, overlays and
     * receiver is left to onDestroy.
     */
    public final void stopPlayerService() {
        stopSelf();
        stopForeground(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 1000 is the bar's maximum, so a finished track shows a full bar; onError returning false
        // also leads here.
        seekBar.setProgress(1000);
        updatePlayButton();
    }

    /**
     * Message what 1 is the only one used; each one reschedules itself with the delay
     * updateProgress returns, so the loop runs until updatePlayButton or onDestroy removes message
     * 1.
     */
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                long delay = updateProgressOf(fltser.this);
                scheduleProgress(delay);
            }
        }
    };

    public AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 플로팅 공간
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with a null root because each view becomes the root of its own overlay window.
        floatingView = layoutInflater.inflate(R.layout.l_floating_player, null);
        trashView = layoutInflater.inflate(R.layout.l_trash_bubble, null);
        // Above N_MR1 the overlay uses TYPE_APPLICATION_OVERLAY, otherwise TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE lets key input go to whatever is behind the bubble.
        WindowManager.LayoutParams floatingLayout = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // 위치 결정
        floatingLayout.gravity = Gravity.TOP | Gravity.LEFT;
        // The touch listener later moves this same params object, so x and y always hold the
        // bubble's current window position.
        floatingLayout.x = 0;
        floatingLayout.y = 100;

        // 윈도우 매니저-뷰 등록
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, floatingLayout);
        {
            WindowManager.LayoutParams trashLayout = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // The trash target sits centered at the bottom of the screen, where the drag hit test
            // looks for it.
            trashLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(trashView, trashLayout);
        }

        final View collapseView = floatingView.findViewById(R.id.collapse_view);
        // The expanded or collapsed state is kept under "popupexpnd" across service starts and
        // defaults to expanded.
        collapseView.setVisibility(prefs.getBoolean("popupexpnd", true) ? View.VISIBLE: View.GONE);

        seekBar = floatingView.findViewById(R.id.progress);
        // A maximum of 1000 makes progress a per-mille of the duration rather than milliseconds,
        // so long tracks fit the int range.
        seekBar.setMax(1000);
        currentTimeView = floatingView.findViewById(R.id.currenttime);
        totalTimeView = floatingView.findViewById(R.id.totaltime);

        // 재생버튼
        playButton = floatingView.findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer player = mediaPlayer;
                if (player == null) {
                    return;
                }
                // Toggles playback; resuming goes through startPlayback so focus is requested and
                // the progress loop restarts.
                if (player.isPlaying()) {
                    player.pause();
                }
                else {
                    startPlayback(fltser.this);
                }
                updatePlayButton();
            }
        });
        coverView = floatingView.findViewById(R.id.img_cover);

        // 닫기버튼
        ImageView closeButtonCollapsed = floatingView.findViewById(R.id.close_button);
        closeButtonCollapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServiceOf(fltser.this);
            }
        });
        // 열기버튼
        ImageView openButton = floatingView.findViewById(R.id.open_button);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(fltser.this);
                // Opening the main activity also ends the service, which removes the overlay in
                // onDestroy.
                stopPlayerService();
            }
        });

        // 터치 리스너
        floatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // Filled on each ACTION_DOWN with the trash bubble's screen position; the ACTION_MOVE
            // hit test reads it together with trashWidth.
            final int[] trashLocation = new int[2]; // trashView의 x, y
            int trashWidth = 0;

            private boolean overTrash = false;
            private boolean dragging = false;
            private int startParamX;
            private int startParamY;
            private int deltaX;
            private int deltaY;
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 움직임이 시작되었을 때의 위치
                        startParamX = floatingLayout.x;
                        startParamY = floatingLayout.y;

                        // 드래그 시작점 저장
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();

                        // The trash target stays hidden until the finger passes the drag
                        // threshold, and the flags are reset for the new gesture.
                        trashView.setVisibility(View.GONE);
                        dragging = false;
                        overTrash = false;

                        trashView.getLocationOnScreen(trashLocation);
                        trashWidth = trashView.getWidth();

                        MediaUtils.getScreenHeight(windowManager);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Drag threshold of 50 px on either axis: moving 30 px right and 60 px
                        // down starts a drag, while 30 by 30 neither moves the bubble nor shows
                        // the trash.
                        deltaX = (int)Math.abs(event.getRawX() - startRawX);
                        deltaY = (int)Math.abs(event.getRawY() - startRawY);
                        if (deltaX > 50 || deltaY > 50) {
                            if (!dragging) {
                                trashView.setVisibility(View.VISIBLE);
                                dragging = true;
                            }
                            // 휴지통에 닿았는지 테스트
                            int rawY = trashLocation[1]; // y
                            // The finger counts as over the trash when it is below the trash's top
                            // edge and between its left edge and left edge plus width; with the
                            // trash at x 400 and width 120, raw x 450 below that edge is a hit.
                            if (rawY < event.getRawY() && event.getRawX() > trashLocation[0] && event.getRawX() < (trashLocation[0] + trashWidth)) {
                                // The background is swapped only when the over-trash state
                                // changes, not on every move event.
                                if (!overTrash) {
                                    trashView.setBackgroundResource(R.drawable.bg_floting_play_trash_act);
                                }
                                overTrash = true;
                            }
                            else {
                                if (overTrash) {
                                    trashView.setBackgroundResource(R.drawable.bg_floting_play_trash);
                                }
                                overTrash = false;
                            }
                            // 이동할 위치
                            floatingLayout.x = startParamX + (int) (event.getRawX() - startRawX);
                            floatingLayout.y = startParamY + (int) (event.getRawY() - startRawY);

                            // 위치 업데이트
                            windowManager.updateViewLayout(floatingView, floatingLayout);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        deltaX = (int)Math.abs(event.getRawX() - startRawX);
                        deltaY = (int)Math.abs(event.getRawY() - startRawY);
                        // A release within 20 px of the start counts as a tap and toggles the
                        // collapsible part, saving the new state; movements between 20 and 50 px
                        // neither drag nor toggle.
                        if (deltaX < 20 && deltaY < 20) {
                            if (floatingView == null || floatingView.findViewById(R.id.collapse_view).getVisibility() == View.GONE) {
                                prefs.edit().putBoolean("popupexpnd", true).apply();
                                collapseView.setVisibility(View.VISIBLE);
                            }
                            else {
                                collapseView.setVisibility(View.GONE);
                                prefs.edit().putBoolean("popupexpnd", false).apply();
                            }
                        }
                        trashView.setVisibility(View.INVISIBLE);
                        dragging = false;
                        // Dropping the bubble on the trash ends the service, and with it the
                        // overlay and playback.
                        if (overTrash) {
                            stopPlayerService();
                        }
                        return true;
                }
                // Other touch actions are not consumed.
                return false;
            }
        });
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // The becoming-noisy broadcast arrives when audio output is about to switch to the
            // speaker, for example when headphones are unplugged; the receiver is unregistered in
            // onDestroy.
            registerReceiver(noisyReceiver, filter);
        }
        // The player handles its own prepared callback, while errors and completion go to the
        // service.
        if (mediaPlayer == null) {
            mediaPlayer = new ServicePlayer();
            mediaPlayer.owner = this;
            mediaPlayer.setOnPreparedListener(mediaPlayer);
            mediaPlayer.setOnErrorListener(mediaPlayer.owner);
            mediaPlayer.setOnCompletionListener(mediaPlayer.owner);
        }
    }

    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                MediaPlayer player = mediaPlayer;
                if (player != null && player.isPlaying()) {
                    player.pause();
                    updatePlayButton();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 핸들러 해지
        if (progressHandler != null) {
            // Removing the pending message ends the progress loop before the player is released.
            progressHandler.removeMessages(1);
        }

        // 미디어 플레이어 해지
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field makes later focus callbacks, noisy broadcasts and play-button
            // taps see null and return early.
            mediaPlayer = null;
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }

        // 플로팅 뷰 해지
        if (windowManager != null) {
            if (floatingView != null)
                windowManager.removeView(floatingView);
            if (trashView != null)
                windowManager.removeView(trashView);
        }
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
        }
    }

    /**
     * MediaPlayer subclass that records whether a track has been prepared and, once it has, hands
     * playback and UI updates to its owning service.
     */
    public static class ServicePlayer extends MediaPlayer
    implements
        MediaPlayer.OnPreparedListener
    {
        public fltser owner;
        /**
         * True from onPrepared until onError or a new ACTION_START clears it; onStartCommand calls
         * stop() only while it is set.
         */
        public boolean prepared = false;

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Does nothing further if the service has already released and cleared its player.
            if (owner.mediaPlayer != null) {
                owner.mediaPlayer = (ServicePlayer) mp;
                owner.mediaPlayer.start();
                if (owner.mediaPlayer != null) {
                    owner.duration = owner.mediaPlayer.getDuration();
                    // With duration 0 the seek bar visibility and total time are left unchanged;
                    // otherwise, for example, 185000 ms becomes 185 s for formatClock.
                    if (owner.duration != 0) {
                        owner.seekBar.setVisibility(View.VISIBLE);
                        long totalTimeSeconds = owner.duration / 1000;
                        owner.totalTimeView.setText(MediaStoreUtils.formatClock(owner, totalTimeSeconds));
                    }
                    // The seek bar listener is attached only here, so user seeks take effect only
                    // after a track has been prepared.
                    owner.seekBar.setOnSeekBarChangeListener(owner);

                    owner.audioManager.requestAudioFocus(owner.mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    owner.scheduleProgress(200);
                    owner.updatePlayButton();
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is in its error state now, where stop() is not allowed.
        ((ServicePlayer) mp).prepared = false;
        // Returning false causes the OnCompletionListener to be called.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only the stop and start actions are handled; any other action falls through to
            // START_NOT_STICKY without doing anything.
            switch (action) {
	            // This action is sent by tapping the notification: it brings up the main activity
	            // and ends the service.
	            case "video.player.videoplayer.music.player.musicplayer.ACTION_STOP":
            		Intent launchIntent = new Intent(fltser.this, MainActivity.class);
            		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(launchIntent);
                    stopPlayerService();
	                break;
	            case "video.player.videoplayer.music.player.musicplayer.ACTION_START":
                    // The uri extra is the track to play; the id extra is used only to build the
                    // album art URI below.
                    final String uri = intent.getStringExtra("uri");
                    final String id = intent.getStringExtra("id");
                    try {
                        // stop() runs only after a prior successful preparation; reset() runs in
                        // every state, also while a track still prepares or after an error, and
                        // prepared is cleared before the new data source is set.
                        if (mediaPlayer.prepared) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                        Uri parsedUri = Uri.parse(uri);
                        mediaPlayer.prepared = false;
                        mediaPlayer.setDataSource(mediaPlayer.owner, parsedUri);
                        mediaPlayer.prepareAsync(); // async to not block main thread
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        String message = "Failed to open file: " + e;
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        stopPlayerService();
                    }

                    // The notification's tap intent targets this service explicitly with the stop
                    // action, so tapping it comes back through onStartCommand.
                    ComponentName componentName = new ComponentName(this, fltser.class);
                    Intent stopService = new Intent("video.player.videoplayer.music.player.musicplayer.ACTION_STOP");
                    stopService.setComponent(componentName);

                    PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopService, PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel is looked up on each start and created only if missing, at
                        // low importance with lights, sound and vibration off.
                        String notificationChannelId = "my_service";
                        if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
		                    String channelName = getString(R.string.app_name);
		                    NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
                            notificationChannel.enableLights(false);
                            notificationChannel.setSound(null, null);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        builder = new Notification.Builder(this, notificationChannelId);
                    }
                    else {
                        builder = new Notification.Builder(this);
                    }
                    // The same notification id is used on every start, so a new track replaces the
                    // existing notification instead of adding another.
                    startForeground(9938, builder
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.touchstop))
                        .setSmallIcon(R.drawable.def_img_sml)
                        .setContentIntent(stopPendingIntent)
                        .build());

                    try {
                        if (coverView != null) {
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            // Album art is loaded asynchronously from the media store's album art
                            // URI for the given id; load failures here are only printed.
                            String albumArtUri = "content://media/external/audio/albumart/" + id;
                            imageLoader.displayImage(albumArtUri, new ImageViewAware(coverView), MediaUtils.cachedImageOptions, null, null);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;
        int duration = this.duration;
        // Progress is cast to long before multiplying, so the product cannot overflow int;
        // progress 250 of a 200000 ms track gives 50000 ms, shown as 50 s.
        seekPosition = (long) progress * duration / 1000;
        if (seekPosition >= 0 && duration > 0) {
            currentTimeView.setText(MediaStoreUtils.formatClock(this, seekPosition / 1000));
        }
        // Drag updates go through the throttled path; commitSeek decides whether this one actually
        // seeks.
        commitSeek(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resetting to 0 makes the first progress change of this drag commit immediately.
        lastSeekTime = 0;
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // userSeeking is still true here, so commitSeek does not clear seekPosition; it is cleared
        // on the next line instead.
        commitSeek(true);
        seekPosition = -1L;
        userSeeking = false;
    }

    /**
     * Removing message 1 before sending keeps at most one pending progress message, so repeated
     * calls never start parallel loops.
     */
    public final void scheduleProgress(long delayMs) {
        Handler handler = progressHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(1);
            progressHandler.removeMessages(1);
            progressHandler.sendMessageDelayed(message, delayMs);
        }
    }

    /**
     * Refreshes the time label and bar and returns the delay in milliseconds before the next call;
     * it returns 500 when there is no player, while paused, or on any exception.
     */
    public final long updateProgress() {
        MediaPlayer player = mediaPlayer;
        if (player == null)
            return 500;
        try {
            final long position;
            if (seekPosition < 0) {
                position = player.getCurrentPosition();
            }
            else {
                position = seekPosition;
            }
            if (position >= 0 && duration > 0) {
                currentTimeView.setText(MediaStoreUtils.formatClock(this, position / 1000));
                // Converts milliseconds to per-mille: 50000 ms of a 200000 ms track gives progress
                // 250.
                int progress = (int)(position * 1000 / duration);
                if (!userSeeking) {
                    seekBar.setProgress(progress);
                }
                if (player.isPlaying()) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    if (!userSeeking) {
                        // blink currenttimeView
                        int visibility = currentTimeView.getVisibility();
                        // While paused, each 500 ms call flips the label's visibility, so the time
                        // blinks.
                        currentTimeView.setVisibility(visibility != View.INVISIBLE ? View.INVISIBLE: View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    return 500L;
                }
            }
            else {
                // Without a known duration the label shows a placeholder and the bar is set full.
                currentTimeView.setText("--:--");
                if (!userSeeking) {
                    seekBar.setProgress(1000);
                }
            }

            // calculate the number of milliseconds until the next full second, 
            long remaining;
            // Milliseconds until the next full second: position 12340 gives 660.
            long next = 1000 - position % 1000;
            // approximate how often we would need to refresh the slider to
            // move it smoothly
            int width = seekBar.getWidth();
            if (width == 0) {
                width = 320; //  if view not yet layed out
            }
            // Milliseconds of track per pixel of bar: a 200000 ms track on a 400 px bar gives 500.
            long delay = duration / width;

            // check whether it's shorter to wait for next second (smooth)
            if (delay > next) {
                remaining = next;
            }
            else if (delay < 20) { // check whether it's too short (jumpy)
                remaining = 20;
            }
            else {
                remaining = delay;
            }
            return remaining;
        }
        catch (Exception e) {
            return 500L;
        }
    }

    public final void commitSeek(boolean finalSeek) {
        // Drag seeks commit at most every 800 ms; the seek at touch release always commits.
        final long commitDelay = finalSeek ? -1 : 800;
        final long now = SystemClock.elapsedRealtime();
        if (now - lastSeekTime > commitDelay) {
            lastSeekTime = now;
            try {
                if (mediaPlayer == null)
                    return;
                // seekPosition is cast to int milliseconds; any exception from seekTo is ignored.
                mediaPlayer.seekTo((int) seekPosition);
            }
            catch (Exception e) {
            }
            // Outside a drag the display is refreshed at once and the pending seek cleared; during
            // a drag onStopTrackingTouch clears it.
            if (!userSeeking) {
                updateProgress();
                seekPosition = -1L;
            }
        }
    }

    /**
     * Shows the pause icon while playing; otherwise shows the play icon and removes the progress
     * message, so the loop runs only during playback until startPlayback or onPrepared schedules
     * it again.
     */
    public final void updatePlayButton() {
        if (playButton != null) {
            if (mediaPlayer.isPlaying()) {
                playButton.setImageResource(R.drawable.widget_music_pause);
            }
            else {
                playButton.setImageResource(R.drawable.widget_music_play);
                progressHandler.removeMessages(1);
            }
        }
    }
}
