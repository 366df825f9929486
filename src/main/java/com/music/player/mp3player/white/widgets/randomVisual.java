/*
 * Draws three bars standing on the bottom edge, each as tall as its heights fraction of the view,
 * with gaps as wide as a bar. Each run of animationRunnable picks new random fractions,
 * invalidates and reposts itself after 150 ms, so the loop runs until its callbacks are removed.
 * Detaching from the window removes them, so the loop does not outlive the view.
 */
package com.music.player.mp3player.white.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Now-playing mark of a list row: three bars in paint's colour. Posting animationRunnable makes the
 * bars jump to random heights every 150 ms until its callbacks are removed.
 */
public class randomVisual extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fractions of the view height, drawn as they are until the animation first runs.
     */
    public final float[] heights = {0.5f, 0.8f, 0.3f};
    public final Random random = new Random();

    public final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < heights.length; i++) {
                // Each bar gets 0.2 to 1.0 of the height, so none disappears.
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            postDelayed(this, 150);
        }
    };

    public randomVisual(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffffffff);
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(animationRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Three bars and two gaps make five equal units; for a width of 50, bars 10 px wide start
        // at 0, 20 and 40.
        float barWidth = getWidth() / (heights.length * 2f - 1f);
        for (int i = 0; i < heights.length; i++) {
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1f - heights[i]), left + barWidth, getHeight(), paint);
        }
    }
}
