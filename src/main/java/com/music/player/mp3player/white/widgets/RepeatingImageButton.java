/*
 * Adds hold-to-repeat to an ImageButton. performLongClick records the start time, resets the count
 * and posts repeater. Repeater reports and reposts itself every repeatInterval ms while the button
 * stays pressed. On release or cancel, onTouchEvent removes repeater and, if a hold was running,
 * sends a final report with count -1, then clears startTime. A startTime of 0 marks "no hold in
 * progress".
 */
package com.music.player.mp3player.white.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held after a long press, reports to its listener every
 * repeatInterval ms how long it has been held. A tap stays a plain click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        /**
         * @param howlong ms since the long press began
         * @param repcnt  0 at the long press, then 1, 2 ...; -1 on release
         */
        void onRepeat(View v, long howlong, int repcnt);
    }

    public RepeatListener listener;
    /**
     * Milliseconds between reports while the button is held.
     */
    public long repeatInterval = 500;
    /**
     * elapsedRealtime of the long press; 0 when no hold is active, which keeps a plain tap from
     * sending a release report.
     */
    public long startTime;
    public int repeatCount;

    public final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            // The pressed check ends the loop even if no up event removes the callback.
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        // Consumed, so the release after a hold is not also a click.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
            // Example: holding 1.2 s with a 500 ms interval gives reports (0, 0), (~500, 1),
            // (~1000, 2) and then (~1200, -1) on release.
            if (startTime != 0) {
                doRepeat(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    public final void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            // repeatCount is post-incremented, so the first report carries 0 and the release
            // report leaves the count unchanged.
            listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }
}
