/*
 * Runs the playback service under Robolectric and drives it through the same binder interface a
 * screen gets. Each test starts with media rows from TestMedia.setUp and a fresh service from
 * startService, and String events the service posts on the default EventBus collect in events.
 * Time moves only when a test idles the paused main looper, so a track ends, a timer fires or a
 * broadcast arrives only inside idle or finishTrack. The tests cover queue order under repeat and
 * shuffle, enqueueing and removal, storage broadcasts, the sleep timer and saved effect settings.
 */
package com.music.player.mp3player.white.audio.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

    /**
     * Ids returned by TestMedia.setUp, in its order; the tests index into it up to position 4, so
     * at least five tracks are expected.
     */
    long[] ids;
    MediaPlaybackService service;
    /**
     * The same service as a client sees it; startService replaces both this and service, so after
     * a second call the test talks only to the new one.
     */
    IMediaPlaybackService binder;
    /**
     * Collects every String posted while this instance is registered; tests clear it right before
     * the step whose notifications they check.
     */
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(String event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        ids = TestMedia.setUp();
        startService();
        // Registered after the service starts, so whatever the service posts while it is being
        // created is not in events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is a process-wide singleton; without this, earlier test instances would
        // stay subscribed and keep collecting.
        EventBus.getDefault().unregister(this);
    }

    // As the host does: the service is created, and its binder is what binding hands over.
    void startService() {
        service = TestMedia.startService();
        binder = IMediaPlaybackService.MediaPlaybackStub.asInterface(service.onBind(null));
    }

    void idle(long ms) {
        // Advances the main looper's clock by ms and runs every message that falls due, which is
        // how delayed work such as a track's completion gets to run; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Lets the current track play to its end.
    void finishTrack() {
        // Idles for the remaining time plus 10 ms so the end is passed, not just reached: at
        // duration 5000 and position 1200 it idles 3810 ms.
        idle(service.duration() - service.position() + 10);
    }

    /**
     * An id with no row leaves the cursor before its first row, so getString throws.
     */
    String title(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, "_id=" + id, null, null);
        cursor.moveToFirst();
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    /**
     * Maps indexes into ids to the ids themselves: ids(0, 4, 2) gives {ids[0], ids[4], ids[2]}; an
     * index past the end throws.
     */
    long[] ids(int... positions) {
        long[] result = new long[positions.length];
        for (int i = 0; i < positions.length; i++) {
            result[i] = ids[positions[i]];
        }
        return result;
    }

    @Test
    public void screensPlayThroughTheBinder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binds as a screen does; idle() lets the connection callback run, after which the test
        // expects MediaStoreUtils.musicService to be set.
        MediaStoreUtils.bindMusicService(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        IMediaPlaybackService screen = MediaStoreUtils.musicService;

        // Loads all of ids and starts at position 2, so the queue length is ids.length and the
        // current id is ids[2].
        MediaStoreUtils.playTracks(activity, ids, 2, false);
        assertTrue(screen.isPlaying());
        // Checked on the service's own player too, so a flag set over a silent player would fail.
        assertTrue(service.player.isPlaying());
        assertEquals(ids[2], screen.getAudioId());
        assertEquals(2, screen.getQueuePosition());
        assertEquals(ids.length, screen.getQueueLength());
        assertEquals(title(ids[2]), screen.getTrackTitle());
        assertTrue(screen.getTrackPath().endsWith(".mp3"));
        assertTrue(screen.getTotalDuration() > 1000);
        assertTrue(events.contains(MediaPlaybackService.QUEUE_CHANGED));
        assertTrue(events.contains(MediaPlaybackService.META_CHANGED));
        assertTrue(events.contains(MediaPlaybackService.PLAYSTATE_CHANGED));

        screen.seekTo(1000);
        // Runs what the seek posted without moving the clock, so the position read is still 1000.
        idle(0);
        assertEquals(1000, screen.getCurrentPosition());
        screen.pause();
        assertFalse(screen.isPlaying());
        // next and previous keep a paused player paused, as the mini bar asks with isPlaying()
        screen.next(screen.isPlaying());
        assertEquals(ids[3], screen.getAudioId());
        assertFalse(screen.isPlaying());
        screen.previous(true);
        assertEquals(ids[2], screen.getAudioId());
        assertTrue(screen.isPlaying());

        // the same list at the same place resumes instead of reloading
        events.clear();
        MediaStoreUtils.playTracks(activity, ids, 2, false);
        assertFalse(events.contains(MediaPlaybackService.QUEUE_CHANGED));
    }

    @Test
    public void shuffleAllFromTheMainMenuPlaysEveryTrackFromARandomOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second of looper time for the activity's start-up work before the menu is used.
        idle(1000);
        shadowOf(activity).clickMenuItem(R.id.action_shuffle);
        idle(0);
        assertTrue(binder.isPlaying());
        long[] queue = binder.getQueue();
        // Both sides are sorted before comparing, so order is free but each id must appear exactly
        // as often as in ids.
        Arrays.sort(queue);
        long[] sorted = ids.clone();
        Arrays.sort(sorted);
        assertArrayEquals(sorted, queue);
        // The playing id must be the queue entry at the reported position, wherever the random
        // start landed.
        assertEquals(binder.getQueue()[binder.getQueuePosition()], binder.getAudioId());
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() throws Exception {
        // Three tracks, starting at index 2, the last one, so its end tests the end of the queue.
        binder.open(ids(0, 1, 2), 2);
        binder.play();
        // repeat off: the last track ends and playback stops there
        finishTrack();
        assertFalse(binder.isPlaying());
        assertEquals(ids[2], binder.getAudioId());
        // the user's next wraps to the first, previous from the first wraps to the last
        binder.next(true);
        assertEquals(ids[0], binder.getAudioId());
        binder.previous(true);
        assertEquals(ids[2], binder.getAudioId());

        // Repeat all: the end of ids[2] wraps to ids[0] and playback goes on.
        binder.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        finishTrack();
        assertEquals(ids[0], binder.getAudioId());
        assertTrue(binder.isPlaying());

        // Repeat current: the end of ids[0] replays ids[0], while the user's next still moves on
        // to ids[1].
        binder.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        finishTrack();
        assertEquals(ids[0], binder.getAudioId());
        assertTrue(binder.isPlaying());
        binder.next(true);
        assertEquals(ids[1], binder.getAudioId());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndPreviousWalksBack() throws Exception {
        binder.setShuffleMode(1);
        // With position -1 the test does not fix the first track; it only records whichever one
        // plays.
        binder.open(ids, -1);
        binder.play();
        List<Long> played = new ArrayList<>();
        played.add(binder.getAudioId());
        // Each pass ends the current track and records the next if it plays; the loop ends only
        // because, with repeat off, playback stops after the round, which must take exactly
        // ids.length distinct tracks.
        while (binder.isPlaying()) {
            finishTrack();
            if (binder.isPlaying()) {
                played.add(binder.getAudioId());
            }
        }
        assertEquals(ids.length, played.size());
        assertEquals(ids.length, new HashSet<>(played).size());
        // Walks back from the second to last track played: each previous(false) must land on the
        // one played before it.
        for (int i = played.size() - 2; i >= 0; i--) {
            binder.previous(false);
            assertEquals((long) played.get(i), binder.getAudioId());
        }
        // the queue keeps its order; only the play order is shuffled
        assertArrayEquals(ids, binder.getQueue());

        // with repeat all a new round starts after the last
        binder.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        // Under repeat all, after ids.length track ends the round must start over rather than
        // stop.
        binder.play();
        for (int i = 0; i < ids.length; i++) {
            finishTrack();
        }
        assertTrue(binder.isPlaying());
    }

    @Test
    public void enqueueNextAndLast() throws Exception {
        // with nothing loaded, the enqueued tracks start playing
        binder.enqueueTracks(ids(0, 1), 3);
        assertTrue(binder.isPlaying());
        assertEquals(ids[0], binder.getAudioId());
        binder.enqueueTracks(ids(2), 2);
        binder.enqueueTracks(ids(3), 3);
        binder.enqueueTracks(ids(4), 2);
        assertArrayEquals(ids(0, 4, 2, 1, 3), binder.getQueue());
        // The entry at index 3, ids[1], moves to the front: [1,0,4,2,3]; ids[0], still playing, is
        // pushed from 0 to 1 and the position follows it.
        binder.moveQueueItem(3, 0);
        assertArrayEquals(ids(1, 0, 4, 2, 3), binder.getQueue());
        assertEquals(1, binder.getQueuePosition());

        // in shuffle, "play next" still plays next
        binder.setShuffleMode(1);
        // Queued next while shuffled, ids[3] must still be what next plays, not a random pick.
        binder.enqueueTracks(ids(3), 2);
        binder.next(true);
        assertEquals(ids[3], binder.getAudioId());
    }

    @Test
    public void removingTracksFromTheQueue() throws Exception {
        // ids[0] appears twice; playback starts at index 1, on ids[1].
        binder.open(ids(0, 1, 2, 0, 3), 1);
        binder.play();
        // every occurrence of an id goes; the playing position follows
        assertEquals(2, binder.removeAudioIds(ids(0)));
        assertArrayEquals(ids(1, 2, 3), binder.getQueue());
        assertEquals(0, binder.getQueuePosition());
        // the playing track removed: the one after it plays in its place
        assertEquals(1, binder.removeTracks(0, 0));
        assertEquals(ids[2], binder.getAudioId());
        assertTrue(binder.isPlaying());
        // Moves to ids[3] at index 1, the last entry of [2,3].
        binder.next(true);
        // the last one removed while playing: the first plays
        binder.removeTracks(1, 1);
        // Removing index 1 leaves [2]; playback wraps to index 0, ids[2].
        assertEquals(ids[2], binder.getAudioId());
        assertEquals(0, binder.getQueuePosition());

        events.clear();
        // Points the shared static at this binder, so removeQueueItems acts on this service
        // without a bind.
        MediaStoreUtils.musicService = binder;
        MediaStoreUtils.removeQueueItems();
        // With the queue emptied there is no track: id -1, a null path, not playing, and
        // META_CHANGED still posted.
        assertEquals(0, binder.getQueue().length);
        assertFalse(binder.isPlaying());
        assertEquals(-1, binder.getAudioId());
        assertNull(binder.getTrackPath());
        assertTrue(events.contains(MediaPlaybackService.META_CHANGED));
    }

    @Test
    public void storageEjectStopsPlaybackAndMountReloads() throws Exception {
        binder.open(ids, 0);
        binder.play();
        events.clear();
        Uri storage = Uri.parse("file:///storage/sdcard");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, storage));
        // Robolectric queues broadcasts on the paused main looper, so idle(0) is what delivers
        // each one.
        idle(0);
        assertFalse(binder.isPlaying());
        assertTrue(service.storageEjected);
        assertTrue(events.contains(MediaPlaybackService.QUEUE_CHANGED));
        assertTrue(events.contains(MediaPlaybackService.META_CHANGED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
        idle(0);
        assertTrue(service.mediaMounted);
        assertEquals(1, service.mountCount);
    }

    @Test
    public void sleepTimerStopsAfterTracksOrMinutes() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        binder.open(ids, 0);
        binder.play();
        // Track-based timer with a count of 2: after two finished tracks playback stops.
        prefs.edit().putBoolean("timeout_based_track", true).putInt("time_oute", 2).commit();
        // Enabled in a commit of its own, after the kind and count are stored, so both are in
        // place when the flag changes.
        prefs.edit().putBoolean("timeout_enabled", true).commit();
        // First end: ids[1] plays, one of the two counted.
        finishTrack();
        assertTrue(binder.isPlaying());
        finishTrack();
        // after two finished tracks the third is loaded but does not play
        assertFalse(binder.isPlaying());
        assertEquals(ids[2], binder.getAudioId());
        assertFalse(prefs.getBoolean("timeout_enabled", true));

        // Repeat all keeps tracks coming, so only the timer can stop playback in the minute-based
        // case.
        binder.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        binder.play();
        prefs.edit().putBoolean("timeout_based_track", false).putInt("time_oute", 3).commit();
        prefs.edit().putBoolean("timeout_enabled", true).commit();
        // Three minutes is 180000 ms: at 179000 it still plays, and 2000 ms more passes the limit.
        idle(3 * 60000 - 1000);
        assertTrue(binder.isPlaying());
        idle(2000);
        assertFalse(binder.isPlaying());
    }

    @Test
    public void savedEqualizerSettingsApplyAtServiceStart() throws Exception {
        // Registers an equalizer, a bass boost and a virtualizer with Robolectric's effect shadow,
        // so the service finds all three when it creates its effects.
        for (java.util.UUID type : new java.util.UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER,
                AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    java.util.UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, type.toString(), ""));
        }
        // Effects on, bass 50, virtualizer 30, and the selected preset mine stored under its own
        // name as JSON with five band levels.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("eqkey", true)
                .putInt("bass_pref", 50).putInt("virtu_pref", 30).putString("preset_selected", "mine")
                .putString("mine", "{\"name\":\"mine\",\"bands\":[300,-200,0,100,500]}").commit();
        // A new service, so the saved settings are read at creation; binder and service now refer
        // to it.
        startService();

        assertTrue(service.effects.equalizer.getEnabled());
        // Band levels come from the preset's bands array in order: band 0 is 300, band 1 is -200.
        assertEquals(300, service.effects.equalizer.getBandLevel((short) 0));
        assertEquals(-200, binder.getBandLevel(1));
        // Saved strengths are scaled by ten, bass 50 giving 500 and virtualizer 30 giving 300,
        // while the binder's setters below take the effect's own scale.
        assertEquals(500, service.effects.bassBoost.getRoundedStrength());
        assertEquals(300, service.effects.virtualizer.getRoundedStrength());
        assertFalse(binder.isEqualizerUnavailable());
        // the equalizer screen's calls: band level, bass and virtualizer strengths, off and release
        binder.setBandLevel((short) 2, (short) 700);
        assertEquals(700, service.effects.equalizer.getBandLevel((short) 2));
        binder.setBassBoostStrength((short) 800);
        assertEquals(800, service.effects.bassBoost.getRoundedStrength());
        binder.setVirtualizerStrength(100);
        assertEquals(100, service.effects.virtualizer.getRoundedStrength());
        binder.setEffectsEnabled(false);
        assertFalse(service.effects.equalizer.getEnabled());
        binder.releaseEffects();
        assertTrue(binder.isEqualizerUnavailable());
    }
}
