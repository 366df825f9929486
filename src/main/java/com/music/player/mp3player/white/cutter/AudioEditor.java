/*
 * Cuts an MP3 between two times chosen on seek bars. onCreate indexes the file's frames once with
 * FrameIndex.read and finishes at once when none are found, so every later step can assume that
 * frames, path and title are set. Both bars count milliseconds from 0 to the track's duration, and
 * the save button passes their positions to saveCut. saveCut turns each time into a frame index
 * with frameAt, has FrameIndex.copy write only the whole frames between them, and then records the
 * new file in the media store.
 */
package com.music.player.mp3player.white.cutter;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.music.player.mp3player.white.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * The cutter: shows the track passed in "url" (with "title" and, under "artist_img", the artist
 * name), lets the user choose a start and an end, copies the whole MPEG audio frames between them
 * into a new file in outputDir, adds its media-store row and opens Activity_trimmed.
 */
public class AudioEditor extends AppCompatActivity {

    /** Where the cut files go; Activity_trimmed lists it even when the editor has not run. */
    public static File outputDir = new File(Environment.getExternalStorageDirectory(), "MP3Cutter");

    public String path;
    public String title;
    public FrameIndex frames;
    public SeekBar startBar, endBar;
    public TextView startText, endText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioeditor);
        Bundle extras = getIntent().getExtras();
        path = extras == null ? null : extras.getString("url");
        title = extras == null ? null : extras.getString("title");
        // With no "title" extra, the file name without its extension is used, so "song.mp3" gives
        // "song"; a name whose only dot is at index 0, such as ".mp3", is kept whole.
        if (path != null && title == null) {
            String name = new File(path).getName();
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        // A null here also covers missing extras, so the extras used below are never null.
        frames = path == null ? null : FrameIndex.read(new File(path));
        if (frames == null) {
            Toast.makeText(this, R.string.filenotsupport, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txt_title)).setText(title);
        ((TextView) findViewById(R.id.txt_artist)).setText(extras.getString("artist_img"));
        startText = findViewById(R.id.txt_start);
        endText = findViewById(R.id.txt_end);
        startBar = findViewById(R.id.seek_start);
        endBar = findViewById(R.id.seek_end);
        // One listener serves both bars and keeps each bar's label showing its position as m:ss.t.
        SeekBar.OnSeekBarChangeListener timeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                (seekBar == startBar ? startText : endText).setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(timeListener);
        endBar.setOnSeekBarChangeListener(timeListener);
        // Both bars use the duration in milliseconds as their maximum, so a bar's progress is
        // already the time that saveCut expects.
        startBar.setMax(frames.durationMs());
        endBar.setMax(frames.durationMs());
        // Setting progress to its current value fires no change callback, so the start label is
        // set by hand; the end bar moves from 0 to the duration, which fires the listener and
        // fills in its label.
        startBar.setProgress(0);
        startText.setText(formatTime(0));
        endBar.setProgress(frames.durationMs());
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCut(startBar.getProgress(), endBar.getProgress());
            }
        });
    }

    /**
     * Formats milliseconds as minutes, two-digit seconds and tenths; for example, 83456 gives
     * "1:23.4".
     */
    public static String formatTime(int ms) {
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, (ms / 1000) % 60, (ms % 1000) / 100);
    }

    /** Writes the part from startMs to endMs; an end not after the start is refused (null). */
    public File saveCut(int startMs, int endMs) {
        // Equal times are refused as well, because they would give an empty file.
        if (endMs <= startMs) {
            Toast.makeText(this, R.string.endbeforestart, Toast.LENGTH_LONG).show();
            return null;
        }
        try {
            outputDir.mkdirs();
            // Characters that file names can't hold become "_". If "Song_cut.mp3" exists, the loop
            // tries "Song_cut2.mp3", then "Song_cut3.mp3", until it finds a free name.
            String base = title.replaceAll("[\\\\/:*?\"<>|]", "_") + "_cut";
            File out = new File(outputDir, base + ".mp3");
            for (int i = 2; out.exists(); i++)
                out = new File(outputDir, base + i + ".mp3");
            // Both times are rounded to frame boundaries, and the end frame is excluded by copy.
            int first = frames.frameAt(startMs);
            int last = frames.frameAt(endMs);
            frames.copy(new File(path), out, first, last);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, out.getAbsolutePath());
            // Drops the four characters of ".mp3" to use the bare file name as the title.
            values.put(MediaStore.Audio.Media.TITLE, out.getName().substring(0, out.getName().length() - 4));
            values.put(MediaStore.Audio.Media.SIZE, out.length());
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, "MP3 Cutter");
            // The duration is computed from the number of frames copied, not from the requested
            // times, so it matches the file that was written.
            values.put(MediaStore.Audio.Media.DURATION, frames.durationMs(last - first));
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath()), values);

            startActivity(new Intent(this, Activity_trimmed.class));
            finish();
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * The MPEG audio frames of an MP3 file (layers I-III, MPEG 1, 2 and 2.5), found by walking
     * the frame headers after any ID3v2 tag; a leading Xing/Info frame, which holds no audio, is
     * left out.
     */
    public static class FrameIndex {
        static final int[][] BITRATES = {
                {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        /**
         * Rows are indexed by the header's two version bits. Row 1 is never read, because
         * frameSize rejects that version first.
         */
        static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

        /**
         * These parallel arrays hold each frame's file offset and byte length for the first count
         * entries. They start at 256 and double when full.
         */
        public long[] offsets = new long[256];
        public int[] sizes = new int[256];
        public int count;
        public int sampleRate;
        public int samplesPerFrame;

        /** Null when the file can not be read or holds no frame. */
        public static FrameIndex read(File file) {
            FrameIndex index = new FrameIndex();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long length = in.length();
                long pos = 0;
                byte[] head = new byte[10];
                if (length >= 10) {
                    in.readFully(head);
                    // The ID3v2 tag size is stored in four bytes with 7 bits each. Ten is added
                    // for the header, plus ten more when flag bit 0x10 marks a footer.
                    if (head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                        pos = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f))
                                + ((head[5] & 0x10) != 0 ? 10 : 0);
                }
                while (pos + 4 <= length) {
                    in.seek(pos);
                    int header = in.readInt();
                    int size = index.frameSize(header);
                    // If no valid frame starts here, or the frame would run past the end of the
                    // file, the scan moves on by one byte to find the next sync.
                    if (size <= 0 || pos + size > length) {
                        pos++;
                        continue;
                    }
                    // Only the very first frame found is checked for a VBR info tag, so later
                    // frames are never skipped this way.
                    if (index.count == 0 && index.isInfoFrame(in, pos, size)) {
                        pos += size;
                        continue;
                    }
                    if (index.count == index.offsets.length) {
                        index.offsets = java.util.Arrays.copyOf(index.offsets, index.count * 2);
                        index.sizes = java.util.Arrays.copyOf(index.sizes, index.count * 2);
                    }
                    index.offsets[index.count] = pos;
                    index.sizes[index.count++] = size;
                    pos += size;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return index.count > 0 ? index : null;
        }

        /** The frame's length in bytes, or 0 when the header is not a valid one like the first. */
        int frameSize(int header) {
            int version = (header >> 19) & 3, layer = 4 - ((header >> 17) & 3);
            int bitrateIndex = (header >> 12) & 15, rateIndex = (header >> 10) & 3, padding = (header >> 9) & 1;
            // Requires all 11 sync bits, and rejects the reserved version and layer codes, bitrate
            // indexes 0 and 15, and sample-rate index 3.
            if ((header >>> 21) != 0x7ff || version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
                return 0;
            boolean mpeg1 = version == 3;
            int rate = SAMPLE_RATES[version][rateIndex];
            int bitrate = BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex] * 1000;
            // A frame holds 384 samples in layer I, 576 in layer III of MPEG 2/2.5, and 1152
            // otherwise.
            int samples = layer == 1 ? 384 : (layer == 3 && !mpeg1 ? 576 : 1152);
            // Once a frame is indexed, a header with a different sample rate or frame length is
            // treated as invalid, so every indexed frame shares the same timing.
            if (count > 0 && (rate != sampleRate || samples != samplesPerFrame))
                return 0;
            sampleRate = rate;
            samplesPerFrame = samples;
            if (layer == 1)
                return (12 * bitrate / rate + padding) * 4;
            // For example, MPEG 1 layer III at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100
            // = 417 bytes, or 418 with padding.
            return samples / 8 * bitrate / rate + padding;
        }

        boolean isInfoFrame(RandomAccessFile in, long pos, int size) throws IOException {
            byte[] frame = new byte[Math.min(size, 64)];
            in.seek(pos);
            in.readFully(frame);
            // ISO-8859-1 maps each byte to one character, so the tag names can be matched in the
            // first 64 bytes at most.
            String text = new String(frame, "ISO-8859-1");
            return text.contains("Xing") || text.contains("Info") || text.contains("VBRI");
        }

        public int durationMs() {
            return durationMs(count);
        }

        public int durationMs(int frameCount) {
            // The product is computed in long to avoid overflow; for example, 1000 frames of 1152
            // samples at 44100 Hz give 1152000000 / 44100 = 26122 ms.
            return (int) ((long) frameCount * samplesPerFrame * 1000 / sampleRate);
        }

        /** The index of the frame that starts nearest to ms, from 0 to count. */
        public int frameAt(int ms) {
            // This inverts durationMs: 26122 ms at 44100 Hz and 1152 samples per frame gives
            // 999.98, which rounds to frame 1000. The result is clamped so copy never reads past
            // count.
            int frame = (int) Math.round(ms * (double) sampleRate / (1000.0 * samplesPerFrame));
            return Math.max(0, Math.min(count, frame));
        }

        /** Copies frames first (included) to last (excluded) of src into out. */
        public void copy(File src, File out, int first, int last) throws IOException {
            try (RandomAccessFile in = new RandomAccessFile(src, "r");
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[4096];
                for (int i = first; i < last; i++) {
                    // The shared buffer grows only when a frame is larger than it, and is then
                    // reused for the remaining frames.
                    if (sizes[i] > buffer.length)
                        buffer = new byte[sizes[i]];
                    in.seek(offsets[i]);
                    in.readFully(buffer, 0, sizes[i]);
                    os.write(buffer, 0, sizes[i]);
                }
            }
        }
    }
}
