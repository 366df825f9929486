/*
 * Tests the cutter from its entry list: a SongFragment inside a bare AppCompatActivity lists the
 * TestMedia tracks, a tap starts AudioEditor and a long press starts Audio_preview. Robolectric
 * launches nothing, so each test builds the started activity from its intent itself. A saved cut
 * is checked frame for frame against the source through AudioEditor.FrameIndex, and against its
 * new MediaStore row.
 */
package com.music.player.mp3player.white.cutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.album.ui.SongFragment;

import com.music.player.mp3player.white.audio.activ.Audio_preview;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {

    AppCompatActivity host;
    SongFragment fragment;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestMedia.setUp();
        AudioEditor.outputDir = new File(Environment.getExternalStorageDirectory(), "MP3Cutter");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new SongFragment();
        // commitNow attaches the fragment at once, so its view exists before the first idle.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the first row of the cutter list and opens the editor it starts. */
    AudioEditor openEditor() {
        // Robolectric gives the list no size, so it is measured and laid out at 480 by 800 by
        // hand; unlaid, it has no view holders and the lookup below gives null.
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AudioEditor.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AudioEditor.class, started).setup().get();
    }

    @Test
    public void cutCopiesTheWholeFramesBetweenStartAndEnd() throws Exception {
        AudioEditor editor = openEditor();
        fragment.adapter.cursor.moveToPosition(0);
        // Column 1 of the list's cursor is the title the editor must carry.
        assertEquals(fragment.adapter.cursor.getString(1), editor.title);
        // The bars work in milliseconds: a cut from 1000 to 3000.
        editor.startBar.setProgress(1000);
        editor.endBar.setProgress(3000);
        editor.findViewById(R.id.btn_save).performClick();

        File[] cuts = AudioEditor.outputDir.listFiles();
        assertEquals(1, cuts.length);
        AudioEditor.FrameIndex source = AudioEditor.FrameIndex.read(new File(editor.path));
        AudioEditor.FrameIndex cut = AudioEditor.FrameIndex.read(cuts[0]);
        // frameAt maps a time to a frame index; the cut must hold frames from first up to, not
        // including, last.
        int first = source.frameAt(1000), last = source.frameAt(3000);
        assertEquals(last - first, cut.count);
        // The tolerance is one frame's length in ms, samplesPerFrame × 1000 / sampleRate; for 1152
        // samples at 44100 Hz that is about 26 ms.
        assertEquals(2000, cut.durationMs(), 1000.0 * source.samplesPerFrame / source.sampleRate);
        // the bytes are the source's frames, in order
        byte[] expected = new byte[0];
        try (RandomAccessFile in = new RandomAccessFile(editor.path, "r")) {
            for (int i = first; i < last; i++) {
                byte[] frame = new byte[source.sizes[i]];
                in.seek(source.offsets[i]);
                in.readFully(frame);
                int at = expected.length;
                expected = Arrays.copyOf(expected, at + frame.length);
                System.arraycopy(frame, 0, expected, at, frame.length);
            }
        }
        assertArrayEquals(expected, Files.readAllBytes(cuts[0].toPath()));

        Cursor row = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "duration"}, "_data=?", new String[]{cuts[0].getAbsolutePath()}, null);
        assertTrue(row.moveToFirst());
        // The row's duration equals what FrameIndex reads from the written file.
        assertEquals(cut.durationMs(), row.getInt(1));
        row.close();
        // A good save opens the list of cuts and finishes the editor.
        assertEquals(Activity_trimmed.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void endBeforeStartIsRefused() {
        AudioEditor editor = openEditor();
        editor.startBar.setProgress(3000);
        editor.endBar.setProgress(1000);
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.endbeforestart), ShadowToast.getTextOfLatestToast());
        // Nothing written: the folder is absent or empty.
        assertFalse(AudioEditor.outputDir.exists() && AudioEditor.outputDir.list().length > 0);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void longPressPlaysTheTrackInThePreview() throws Exception {
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 480, 800);
        fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals("com.music.player.mp3player.white.audio.activ.Audio_preview", view.getComponent().getClassName());
        // Tells the shadow player that this URI holds a 4000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, view.getData()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Audio_preview preview = Robolectric.buildActivity(Audio_preview.class, view).setup().get();
        // Polls up to 200 times until the preview has a track id: the sleep gives other threads
        // real time and idle runs what they posted; a trackId below 1 counts as not yet found.
        for (int i = 0; i < 200 && preview.trackId < 1; i++) {
            Thread.sleep(10);
            idle();
        }
        fragment.adapter.cursor.moveToPosition(0);
        assertEquals(fragment.adapter.cursor.getLong(0), preview.trackId);
        assertEquals(fragment.adapter.cursor.getString(1), preview.titleView.getText().toString());
        assertTrue(preview.player.isPlaying());
        preview.findViewById(R.id.btn_send).performClick();
        // Send in the preview opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());
    }
}
