/*
 * Draws live audio as a line. setSessionId frees any previous engine through releaseRunnable, then
 * creates a Visualizer on the session with the largest capture size, waveform capture only at half
 * the maximum rate, and enables it. Each capture is stored and redrawn only while enabled is true.
 * onDraw joins neighbouring samples into a polyline spread across the full width, centred
 * vertically. releaseRunnable is the one release path, shared by setSessionId and the owner.
 */
package com.music.player.mp3player.white.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of an audio session, captured with android.media.audiofx.Visualizer.
 * The owner disables the engine (enabled, visualizer.setEnabled(false)) and posts releaseRunnable
 * on handler to free it.
 */
public class Vis extends View implements Visualizer.OnDataCaptureListener {
    public Visualizer visualizer;
    /**
     * Gate set by setSessionId; while false, captures are dropped and the last waveform stays on
     * screen.
     */
    public boolean enabled;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last buffer delivered to onWaveFormDataCapture; null until the first capture.
     */
    public byte[] waveform;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check lets the runnable run again, from setSessionId or the handler,
            // without releasing twice.
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
        }
    };

    public Vis(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x80ffffff);
        paint.setStrokeWidth(2f);
    }

    /** Attaches a new engine to the session, replacing the previous one. */
    public void setSessionId(int sessionId) {
        releaseRunnable.run();
        visualizer = new Visualizer(sessionId);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Waveform is requested and FFT is not, which is why onFftDataCapture is left empty.
        visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
        enabled = true;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer engine, byte[] bytes, int samplingRate) {
        if (enabled) {
            waveform = bytes;
            invalidate();
        }
    }

    @Override
    public void onFftDataCapture(Visualizer engine, byte[] bytes, int samplingRate) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A line needs at least two samples.
        if (waveform == null || waveform.length < 2) {
            return;
        }
        // Example: 1024 samples over a 1023 px width give 1023 segments of 1 px each.
        float step = getWidth() / (float) (waveform.length - 1);
        float mid = getHeight() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            // Samples are unsigned 8-bit with 128 as silence.
            float y1 = mid + ((byte) (waveform[i] + 128)) * mid / 128f;
            // The byte arithmetic maps sample 128 to mid, 0 to the top edge and 255 to just above
            // the bottom, so higher samples are drawn lower.
            float y2 = mid + ((byte) (waveform[i + 1] + 128)) * mid / 128f;
            canvas.drawLine(i * step, y1, (i + 1) * step, y2, paint);
        }
    }
}
