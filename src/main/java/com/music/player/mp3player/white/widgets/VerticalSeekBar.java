/*
 * Reuses SeekBar's horizontal layout and drawing by swapping width and height in measure and size
 * callbacks and rotating the canvas -90 degrees, so the bar's low end is at the bottom. Touch
 * handling is replaced: the finger's y maps straight to progress, and the tracking callbacks go to
 * seekBarChangeListener. setProgress re-runs onSizeChanged so the base class places the thumb
 * again for the new value.
 */
package com.music.player.mp3player.white.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its maximum at the top. Drags are reported to
 * seekBarChangeListener with fromUser true.
 */
public class VerticalSeekBar extends SeekBar {
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class receives the swapped size and lays out a horizontal bar as long as this
        // view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with swapped specs, so its measured width is the vertical
        // extent; swapping back gives the real size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed in onSizeChanged, so a new progress lays it out again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn, a point (x, y) of the base drawing lands at (y, height - x),
        // so x = 0 is at the bottom and the bar's full length runs up to the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onStartTrackingTouch(this);
                }
                // fall through: the press itself sets the level
            case MotionEvent.ACTION_MOVE:
                // Guards against dividing by zero before the first layout.
                int height = getHeight() > 0 ? getHeight() : 1;
                // Example: max 100, height 400, touch y = 100 gives 100 - 25 = 75; a touch at the
                // top edge gives 100.
                int progress = getMax() - (int) (getMax() * event.getY() / height);
                // Clamps drags that leave the view above or below to 0..max.
                progress = Math.max(0, Math.min(getMax(), progress));
                setProgress(progress);
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onProgressChanged(this, progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (seekBarChangeListener != null) {
                    seekBarChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true for every action keeps the following move and up events coming to this
        // view.
        return true;
    }
}
