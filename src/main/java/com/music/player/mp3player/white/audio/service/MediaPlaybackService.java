package com.music.player.mp3player.white.audio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.music.player.mp3player.white.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.audio.effects.AudioEffectsManager;
import app.audio.effects.EqualizerInfo;
import app.media.library.InitializeTask;
import app.media.library.MediaLibrary;
import app.playback.cast.CastLoadCallback;
import app.playback.cast.CastLoadingResetRunnable;
import app.playback.cast.CastSessionListener;
import app.playback.cast.MediaStateReceiver;
import app.util.MediaStoreUtils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import media.playback.IMediaPlaybackService;

/**
 * The playback engine: the play queue of media-store audio ids, the MediaPlayer that plays each
 * track's file, shuffle and repeat, the audio effects on the player's session, the sleep timer,
 * and the EventBus events the screens follow. Screens reach it only through
 * media.playback.IMediaPlaybackService.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    // WRITE_SETTINGS is a special permission only from Android 6 on; before that it is granted.
    public static final boolean requiresWriteSettingsCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    public static final String META_CHANGED = "com.android.music.metachanged_aby";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged_aby";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    // Changes when the binder's meaning changes; MediaStoreUtils drops its art cache on a change.
    public static final int serviceVersion = 1;

    public static final int SHUFFLE_NONE = 0;
    public static final int REPEAT_NONE = 0, REPEAT_CURRENT = 1, REPEAT_ALL = 2;

    /** One place in the queue; the same audio id may be queued more than once. */
    public static final class QueueEntry {
        public final long id;

        QueueEntry(long id) {
            this.id = id;
        }
    }

    /** Told by InitializeTask when the library scan has ended. */
    public interface PlaybackListener extends MediaLibrary.Listener {
        void onInitialized(boolean success);
    }

    /** Holder of a cast load; CastLoadCallback reaches the service through it. */
    public static class CastLoader {
        public final MediaPlaybackService playbackService;

        public CastLoader(MediaPlaybackService playbackService) {
            this.playbackService = playbackService;
        }
    }

    public final ArrayList<QueueEntry> queue = new ArrayList<>();
    // The play order while shuffle is on: every queue entry once, the current one included.
    public ArrayList<QueueEntry> shuffleOrder;
    public QueueEntry current;
    public int shuffleMode = SHUFFLE_NONE;
    public int repeatMode = REPEAT_NONE;
    public final Random random = new Random();

    public MediaPlayer player;
    public boolean prepared, playing, pausedByFocusLoss;
    public AudioManager audioManager;
    public float leftVolume = 1f, rightVolume = 1f;
    public int playbackSpeedIndex;

    public long trackId = -1, albumId = -1;
    public String trackPath, title, artist, album;

    public SharedPreferences prefs;
    public AudioEffectsManager effects;
    public EqualizerInfo equalizerInfo = new EqualizerInfo(null);

    public final Handler handler = new Handler(Looper.getMainLooper());
    // Sleep timer: armed from SleepTimerDialog's preferences when they change.
    public boolean sleepArmed, sleepByTracks;
    public int sleepTracksLeft;
    public final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            endSleepTimer();
            pause();
        }
    };

    public MediaLibrary mediaLibrary;
    public MediaStateReceiver mediaStateReceiver;
    public boolean storageEjected, mediaMounted = true;
    public int mountCount;

    // Cast state, read and written by the cast classes of app.playback.cast.
    public boolean castLoaded, castPlaying, castResumed, castLoading;

    public final PlaybackListener libraryListener = new PlaybackListener() {
        @Override
        public void onInitialized(boolean success) {
            // The scan drops media-store rows of files that are gone: lists reload.
            if (success) {
                storageEjected = false;
                broadcastAction(QUEUE_CHANGED);
            }
        }
    };

    public final ServiceStub binder = new ServiceStub();

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        createEffects();
        restoreEffects();

        mediaStateReceiver = new MediaStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mediaStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mediaStateReceiver, filter);
        }
        mediaLibrary = new MediaLibrary(this);
        refreshLibrary();
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        CastContext.getSharedInstance(this).getSessionManager()
                .addSessionManagerListener(castSessionListener, CastSession.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        CastContext.getSharedInstance(this).getSessionManager()
                .removeSessionManagerListener(castSessionListener, CastSession.class);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(mediaStateReceiver);
        getContentResolver().unregisterContentObserver(mediaObserver);
        audioManager.abandonAudioFocus(this);
        if (effects != null) {
            effects.releaseEffects();
        }
        player.release();
        updateNotification(true);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- events

    public void broadcastAction(String action) {
        EventBus.getDefault().post(action);
    }

    public static void logState(MediaPlaybackService service, String message) {
        Log.d("MediaPlaybackService", message);
    }

    public static void setStorageEjected(MediaPlaybackService service, boolean ejected) {
        service.storageEjected = ejected;
        // The files of the queue may be gone with the storage: playback stops.
        if (ejected) {
            service.stop();
        }
    }

    public void refreshLibrary() {
        new InitializeTask(mediaLibrary, libraryListener).execute();
    }

    // Shows what is loaded while something is, or removes the notification when hide is set.
    public void updateNotification(boolean hide) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (hide || trackPath == null) {
            manager.cancel(1);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(artist)
                .setOngoing(playing);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(1, builder.build());
    }

    // ---------------------------------------------------------------- playback

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (castSession != null) {
            startCastPlayback();
            return;
        }
        if (!prepared && current != null) {
            openCurrent();
        }
        if (!prepared) {
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        playing = true;
        pausedByFocusLoss = false;
        broadcastAction(PLAYSTATE_CHANGED);
        updateNotification(false);
    }

    public void pause() {
        if (playing) {
            player.pause();
            playing = false;
            broadcastAction(PLAYSTATE_CHANGED);
            updateNotification(false);
        }
    }

    // Stops the player; the queue and the current track stay, and play() opens it again.
    public void stop() {
        boolean wasPlaying = playing;
        player.reset();
        prepared = false;
        playing = false;
        if (wasPlaying) {
            broadcastAction(PLAYSTATE_CHANGED);
        }
        updateNotification(true);
    }

    public void stopPlayback() {
        castPlaying = false;
        pause();
    }

    public long seekTo(long position) {
        if (!prepared) {
            return -1;
        }
        long target = Math.max(0, Math.min(position, player.getDuration()));
        player.seekTo((int) target);
        return target;
    }

    public long position() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long duration() {
        return prepared ? player.getDuration() : 0;
    }

    // Reads the current entry's row and opens its file; a track that cannot be opened stays
    // current but unprepared.
    public void openCurrent() {
        trackId = current.id;
        trackPath = null;
        title = artist = album = null;
        albumId = -1;
        Cursor cursor = MediaStoreUtils.queryTrackDetails(this, current.id);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            }
            cursor.close();
        }
        openPath(trackPath);
    }

    // The tag editor rewrites the playing track's row: its title, artist and album are read again.
    public final ContentObserver mediaObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            if (current == null || trackId != current.id) {
                return;
            }
            Cursor cursor = MediaStoreUtils.queryTrackDetails(MediaPlaybackService.this, trackId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    broadcastAction(META_CHANGED);
                }
                cursor.close();
            }
        }
    };

    public void openPath(String path) {
        player.reset();
        prepared = false;
        if (path != null) {
            try {
                if (path.startsWith("content://")) {
                    player.setDataSource(this, Uri.parse(path));
                } else {
                    player.setDataSource(path);
                }
                player.prepare();
                player.setVolume(leftVolume, rightVolume);
                prepared = true;
            } catch (Exception e) {
                Log.w("MediaPlaybackService", "cannot open " + path, e);
            }
        }
        broadcastAction(META_CHANGED);
        if (castSession != null) {
            castPlaying = false;
            attachCastSession(castSession);
        }
    }

    public void open(QueueEntry entry, boolean play) {
        boolean wasPlaying = playing;
        playing = false;
        current = entry;
        openCurrent();
        if (play) {
            play();
        } else if (wasPlaying) {
            broadcastAction(PLAYSTATE_CHANGED);
        }
    }

    // Plays one path or URL outside the queue's lists: a media-store track becomes a queue of
    // one; any other file plays with its file name as title.
    public void openFile(String path) {
        long id = -1;
        if (path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/")) {
            id = Long.parseLong(Uri.parse(path).getLastPathSegment());
        } else {
            long[] ids = MediaStoreUtils.queryIdsByPaths(this, new String[]{path});
            if (ids != null && ids.length > 0) {
                id = ids[0];
            }
        }
        if (id >= 0) {
            setQueue(new long[]{id}, 0);
            return;
        }
        queue.clear();
        shuffleOrder = shuffleMode != SHUFFLE_NONE ? new ArrayList<QueueEntry>() : null;
        current = null;
        trackId = albumId = -1;
        trackPath = path;
        title = new File(path).getName();
        artist = album = null;
        openPath(path);
        broadcastAction(QUEUE_CHANGED);
    }

    // ---------------------------------------------------------------- next and previous

    // The entry after the current one, or null at the end. A user's skip wraps at the end; a
    // finished track repeats itself with REPEAT_CURRENT, and wraps only with REPEAT_ALL.
    public QueueEntry nextEntry(boolean user) {
        if (queue.isEmpty()) {
            return null;
        }
        if (!user && repeatMode == REPEAT_CURRENT && current != null) {
            return current;
        }
        List<QueueEntry> order = shuffleOrder != null ? shuffleOrder : queue;
        int index = order.indexOf(current);
        if (index + 1 < order.size()) {
            return order.get(index + 1);
        }
        if (!user && repeatMode != REPEAT_ALL) {
            return null;
        }
        if (shuffleOrder != null) {
            makeShuffleOrder(null);
        }
        return order == queue ? queue.get(0) : shuffleOrder.get(0);
    }

    // The entry before the current one; the first wraps to the last.
    public QueueEntry previousEntry() {
        if (queue.isEmpty()) {
            return null;
        }
        List<QueueEntry> order = shuffleOrder != null ? shuffleOrder : queue;
        int index = order.indexOf(current);
        return index > 0 ? order.get(index - 1) : order.get(order.size() - 1);
    }

    public void next(boolean play) {
        QueueEntry entry = nextEntry(true);
        if (entry != null) {
            open(entry, play);
        }
    }

    public void previous(boolean play) {
        QueueEntry entry = previousEntry();
        if (entry != null) {
            open(entry, play);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean keepPlaying = true;
        if (sleepArmed && sleepByTracks && --sleepTracksLeft <= 0) {
            endSleepTimer();
            keepPlaying = false;
        }
        QueueEntry entry = nextEntry(false);
        if (entry == null) {
            playing = false;
            broadcastAction(PLAYSTATE_CHANGED);
            updateNotification(false);
            return;
        }
        open(entry, keepPlaying);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.reset();
        prepared = false;
        playing = false;
        broadcastAction(PLAYSTATE_CHANGED);
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (playing) {
                pause();
                pausedByFocusLoss = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
            play();
        }
    }

    // ---------------------------------------------------------------- queue

    public long[] getQueueIds() {
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i).id;
        }
        return ids;
    }

    public int getQueuePosition() {
        return queue.indexOf(current);
    }

    public static ArrayList<QueueEntry> entries(long[] ids) {
        ArrayList<QueueEntry> list = new ArrayList<>();
        for (long id : ids) {
            list.add(new QueueEntry(id));
        }
        return list;
    }

    // A new order of every entry, first the given one (if any), the rest at random.
    public void makeShuffleOrder(QueueEntry first) {
        shuffleOrder = new ArrayList<>(queue);
        Collections.shuffle(shuffleOrder, random);
        if (first != null) {
            shuffleOrder.remove(first);
            shuffleOrder.add(0, first);
        }
    }

    // Opens ids as the queue at position; a negative position lets shuffle choose (or starts at
    // the first track). Playback starts with play().
    public void setQueue(long[] ids, int position) {
        queue.clear();
        queue.addAll(entries(ids));
        QueueEntry first = null;
        if (position >= 0 && position < queue.size()) {
            first = queue.get(position);
        }
        if (shuffleMode != SHUFFLE_NONE) {
            makeShuffleOrder(first);
            first = shuffleOrder.isEmpty() ? null : shuffleOrder.get(0);
        } else if (first == null && !queue.isEmpty()) {
            first = queue.get(0);
        }
        broadcastAction(QUEUE_CHANGED);
        if (first == null) {
            stop();
            current = null;
            return;
        }
        open(first, false);
    }

    // 2 puts the ids right after the current track, any other action at the end. With nothing
    // loaded, the first of them starts playing.
    public void enqueue(long[] ids, int action) {
        ArrayList<QueueEntry> added = entries(ids);
        int position = getQueuePosition();
        if (action == 2 && position >= 0) {
            queue.addAll(position + 1, added);
        } else {
            queue.addAll(added);
        }
        if (shuffleOrder != null) {
            int orderIndex = shuffleOrder.indexOf(current);
            if (action == 2) {
                shuffleOrder.addAll(orderIndex + 1, added);
            } else {
                for (QueueEntry entry : added) {
                    shuffleOrder.add(orderIndex + 1 + random.nextInt(shuffleOrder.size() - orderIndex), entry);
                }
            }
        }
        broadcastAction(QUEUE_CHANGED);
        if (current == null && !added.isEmpty()) {
            open(added.get(0), true);
        }
    }

    // Removes the given entries. When the current one goes, the entry that took its place plays
    // (the first when it was the last one); an empty queue stops.
    public int removeEntries(Set<QueueEntry> removed) {
        if (removed.isEmpty()) {
            return 0;
        }
        int position = getQueuePosition();
        boolean currentRemoved = removed.contains(current);
        if (currentRemoved) {
            // After the removal, the first remaining entry that followed it stands here.
            position -= countBefore(removed, position);
            current = null;
        }
        queue.removeAll(removed);
        if (shuffleOrder != null) {
            shuffleOrder.removeAll(removed);
        }
        broadcastAction(QUEUE_CHANGED);
        if (currentRemoved) {
            if (queue.isEmpty()) {
                stop();
                trackId = albumId = -1;
                trackPath = title = artist = album = null;
                broadcastAction(META_CHANGED);
            } else {
                open(queue.get(position < queue.size() ? position : 0), playing);
            }
        }
        return removed.size();
    }

    public int countBefore(Set<QueueEntry> removed, int position) {
        int count = 0;
        for (int i = 0; i < position; i++) {
            if (removed.contains(queue.get(i))) {
                count++;
            }
        }
        return count;
    }

    public int removeIds(long[] ids) {
        Set<Long> idSet = new HashSet<>();
        for (long id : ids) {
            idSet.add(id);
        }
        Set<QueueEntry> removed = new HashSet<>();
        for (QueueEntry entry : queue) {
            if (idSet.contains(entry.id)) {
                removed.add(entry);
            }
        }
        return removeEntries(removed);
    }

    // Removes the positions first..last, both included.
    public int removeRange(int first, int last) {
        Set<QueueEntry> removed = new HashSet<>();
        for (int i = Math.max(first, 0); i <= last && i < queue.size(); i++) {
            removed.add(queue.get(i));
        }
        return removeEntries(removed);
    }

    public void clearQueue() {
        removeRange(0, Integer.MAX_VALUE);
    }

    public void moveEntry(int from, int to) {
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size()) {
            return;
        }
        queue.add(to, queue.remove(from));
        broadcastAction(QUEUE_CHANGED);
    }

    public void setShuffleMode(int mode) {
        shuffleMode = mode;
        if (mode == SHUFFLE_NONE) {
            shuffleOrder = null;
        } else {
            makeShuffleOrder(current);
        }
        broadcastAction(QUEUE_CHANGED);
    }

    // ---------------------------------------------------------------- sleep timer

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("timeout_enabled".equals(key) || "time_oute".equals(key) || "timeout_based_track".equals(key)) {
            armSleepTimer();
        }
    }

    // Counts from now: the chosen number of minutes, or of tracks that finish playing.
    public void armSleepTimer() {
        handler.removeCallbacks(sleepRunnable);
        sleepArmed = prefs.getBoolean("timeout_enabled", false);
        int amount = prefs.getInt("time_oute", 0);
        if (!sleepArmed || amount < 1) {
            sleepArmed = false;
            return;
        }
        sleepByTracks = prefs.getBoolean("timeout_based_track", false);
        if (sleepByTracks) {
            sleepTracksLeft = amount;
        } else {
            handler.postDelayed(sleepRunnable, amount * 60000L);
        }
    }

    // The timer fires once; the dialog then shows it off.
    public void endSleepTimer() {
        handler.removeCallbacks(sleepRunnable);
        prefs.edit().putBoolean("timeout_enabled", false).apply();
        sleepArmed = false;
    }

    // ---------------------------------------------------------------- audio effects

    public void createEffects() {
        if (effects != null) {
            effects.releaseEffects();
        }
        effects = new AudioEffectsManager(player.getAudioSessionId(), prefs);
        if (effects.equalizerInfo != null) {
            equalizerInfo = effects.equalizerInfo;
        }
    }

    public Equalizer equalizer() {
        return effects != null ? effects.equalizer : null;
    }

    // The settings EqualizerActivity saved: on/off, the chosen preset (built-in by name, else a
    // custom one stored as JSON under its name), bass and virtualizer strengths.
    public void restoreEffects() {
        if (!prefs.getBoolean("eqkey", false)) {
            return;
        }
        effects.setEnabled(true);
        Equalizer equalizer = equalizer();
        String selected = prefs.getString("preset_selected", "null");
        if (equalizer != null && !"null".equals(selected)) {
            try {
                boolean builtIn = false;
                for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                    if (selected.equals(equalizer.getPresetName(i))) {
                        equalizer.usePreset(i);
                        builtIn = true;
                    }
                }
                String json = prefs.getString(selected, null);
                if (!builtIn && json != null) {
                    JsonArray bands = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("bands");
                    for (short i = 0; i < bands.size() && i < equalizer.getNumberOfBands(); i++) {
                        equalizer.setBandLevel(i, bands.get(i).getAsShort());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int bass = prefs.getInt("bass_pref", 0);
        if (bass > 0 && effects.bassBoost != null) {
            effects.bassBoost.setStrength((short) (bass * 10));
        }
        int virtualizer = prefs.getInt("virtu_pref", 0);
        if (virtualizer > 0 && effects.virtualizer != null) {
            effects.virtualizer.setStrength((short) (virtualizer * 10));
        }
    }

    // ---------------------------------------------------------------- binder

    /** The binder the screens hold. */
    public class ServiceStub extends IMediaPlaybackService.MediaPlaybackStub {
        public boolean isPlaying() { return playing || castPlaying; }
        public void play() { MediaPlaybackService.this.play(); }
        public void pause() {
            if (castSession != null) {
                castSession.getRemoteMediaClient().pause();
                castPlaying = false;
                broadcastAction(PLAYSTATE_CHANGED);
            }
            MediaPlaybackService.this.pause();
        }
        public void stop() { MediaPlaybackService.this.stop(); }
        public void openFile(String path) { MediaPlaybackService.this.openFile(path); }
        public long seekTo(long pos) { return MediaPlaybackService.this.seekTo(pos); }
        public long getCurrentPosition() { return position(); }
        public long getTotalDuration() { return duration(); }
        public void next(boolean play) { MediaPlaybackService.this.next(play); }
        public void previous(boolean play) { MediaPlaybackService.this.previous(play); }
        public long getAudioId() { return trackId; }
        public String getTrackPath() { return trackPath; }
        public String getArtistName() { return artist != null ? artist : MediaStore.UNKNOWN_STRING; }
        public String getAlbumName() { return album != null ? album : MediaStore.UNKNOWN_STRING; }
        public String getTrackTitle() { return title; }
        public long getAlbumId() { return albumId; }
        public int getQueuePosition() { return MediaPlaybackService.this.getQueuePosition(); }
        public int getQueueLength() { return queue.size(); }
        public int getAudioSessionId() { return player.getAudioSessionId(); }
        public int getRepeatMode() { return repeatMode; }
        public void setRepeatMode(int mode) { repeatMode = mode; }
        public int getShuffleMode() { return shuffleMode; }
        public void setShuffleMode(int mode) { MediaPlaybackService.this.setShuffleMode(mode); }
        public long[] getQueue() { return getQueueIds(); }
        public void open(long[] ids, int pos) { setQueue(ids, pos); }
        public void enqueueTracks(long[] ids, int action) { enqueue(ids, action); }
        public int removeAudioIds(long[] ids) { return removeIds(ids); }
        public void clearQueue() { MediaPlaybackService.this.clearQueue(); }
        public int removeTracks(int first, int last) { return removeRange(first, last); }
        public void moveQueueItem(int from, int to) { moveEntry(from, to); }
        public int getServiceVersion() { return serviceVersion; }
        public void release() { MediaPlaybackService.this.pause(); }
        public void refreshMetadata() { broadcastAction(META_CHANGED); }
        public void refreshPlayState() { broadcastAction(PLAYSTATE_CHANGED); }
        public void refreshQueue() { broadcastAction(QUEUE_CHANGED); }

        public int getBandCount() { return equalizerInfo.bandCount; }
        public int[] getBandLevelRange() {
            return equalizerInfo.levelRange != null ? equalizerInfo.levelRange : new int[]{-1500, 1500};
        }
        public int getBandLevel(int band) {
            return equalizer() != null ? equalizer().getBandLevel((short) band) : 0;
        }
        public void setBandLevel(short band, short level) {
            if (equalizer() != null) {
                equalizer().setBandLevel(band, level);
            }
        }
        public int getCenterFreq(short band) {
            return equalizer() != null ? equalizer().getCenterFreq(band) : 0;
        }
        public int getPresetCount() { return equalizer() != null ? equalizerInfo.presetCount : 0; }
        public String getPresetName(short preset) { return equalizer().getPresetName(preset); }
        public void usePreset(int preset) {
            if (equalizer() != null) {
                equalizer().usePreset((short) preset);
            }
        }
        public void setBassBoostStrength(short strength) {
            if (effects.bassBoost != null) {
                effects.bassBoost.setStrength(strength);
            }
        }
        public void setVirtualizerStrength(int strength) {
            if (effects.virtualizer != null) {
                effects.virtualizer.setStrength((short) strength);
            }
        }
        public void setVolume(float left, float right) {
            leftVolume = left;
            rightVolume = right;
            player.setVolume(left, right);
        }
        public float[] getVolume() { return new float[]{leftVolume, rightVolume}; }
        // While casting, the sound is not this player's, so its balance does not apply.
        public boolean isCasting() { return castPlaying; }
        public boolean isEqualizerUnavailable() { return equalizer() == null; }
        public void setEffectsEnabled(boolean enabled) { effects.setEnabled(enabled); }
        public void createEffects() {
            if (equalizer() == null) {
                MediaPlaybackService.this.createEffects();
            }
        }
        public void releaseEffects() { effects.releaseEffects(); }
        // Kept for the speed spinner of EqualizerActivity, whose listener nothing registers.
        public void setPlaybackSpeed(int index) { playbackSpeedIndex = index; }
    }

    // ---------------------------------------------------------------- cast

    public CastSession castSession;
    public final CastLoader castLoader = new CastLoader(this);
    public final CastSessionListener castSessionListener = new CastSessionListener(this);

    /** A cast session started or resumed: the current track is loaded on its receiver at the current position. */
    public void attachCastSession(CastSession session) {
        castSession = session;
        setCastActive(true);
        if (trackPath == null) {
            return;
        }
        castLoading = true;
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_ARTIST, artist);
        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, album);
        MediaInfo info = new MediaInfo.Builder(trackPath)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/*")
                .setMetadata(metadata)
                .setStreamDuration(duration())
                .build();
        session.getRemoteMediaClient().load(info, false, position()).setResultCallback(new CastLoadCallback(castLoader));
        handler.post(new CastLoadingResetRunnable(this));
    }

    /** The loaded track plays on the receiver; the local player stays paused meanwhile. */
    public void startCastPlayback() {
        if (castSession == null) {
            return;
        }
        pause();
        castSession.getRemoteMediaClient().play();
        castPlaying = true;
        broadcastAction(PLAYSTATE_CHANGED);
    }

    /** Casting starts (the player shows its cast spinner until the load is answered) or ends. */
    public void setCastActive(boolean active) {
        if (active) {
            broadcastAction("com.android.music.castupdatenotconnected");
        } else {
            castSession = null;
            castLoaded = false;
            castLoading = false;
        }
    }
}
