/*
 * Maps progress 0..100 onto a 270 degree arc centred on the top of the knob. A touch down or move
 * takes the finger's angle around the centre and, inside the arc, turns it into progress.
 * setProgress clamps the value, ignores repeats, redraws and notifies knobListener, also when it
 * is called from code rather than touch. onDraw draws the body and a pointer from the centre at
 * progress's angle, using the same mapping in reverse.
 */
package com.music.player.mp3player.white.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob set by turning it with a finger: 0 at 135 degrees left of the top, 100 at 135
 * degrees right. Each change made by touch goes to knobListener.
 */
public class roundbtn extends View {

    public interface OnKnobChangeListener {
        void onKnobChanged(roundbtn knob, int value);
    }

    public static final float SWEEP = 270f;
    public OnKnobChangeListener knobListener;
    /**
     * Always kept in 0..100 by setProgress.
     */
    public int progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public roundbtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        value = Math.max(0, Math.min(100, value));
        // Repeats skip both the redraw and the callback, so a drag within one step notifies once.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (knobListener != null) {
            knobListener.onKnobChanged(this, progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking over the drag while the knob turns.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Angle clockwise from the top, in -180..180.
            double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
            // Touches in the 90 degree gap at the bottom are ignored, and the knob keeps its
            // value.
            if (Math.abs(angle) <= SWEEP / 2) {
                // Example: -135 degrees gives 0, 0 gives 50, and 90 gives round(225 × 100 / 270) =
                // 83.
                setProgress((int) Math.round((angle + SWEEP / 2) * 100 / SWEEP));
            }
        }
        // Every event is consumed, so the move events of a drag keep arriving.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 4f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? 0xff424242 : 0xff9e9e9e);
        canvas.drawCircle(cx, cy, radius, paint);
        // The inverse of the touch mapping: progress 50 gives 0 radians, a pointer straight up.
        double angle = Math.toRadians(progress * SWEEP / 100 - SWEEP / 2);
        paint.setColor(0xffffffff);
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.sin(angle)), cy - (float) (radius * Math.cos(angle)), paint);
    }
}
