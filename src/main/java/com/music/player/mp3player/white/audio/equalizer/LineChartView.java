/*
 * Draws a smooth white line through a series of values, each scaled against a fixed 0 to 100
 * range, inside the view's padded area. setLine stores the array and invalidates the view. onDraw
 * then places the points evenly across the width with indexToX, sets their heights with valueToY,
 * and joins neighbours with cubic Bézier segments whose control points come from neighbours
 * bounded by clampIndex.
 */
package com.music.player.mp3player.white.audio.equalizer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.util.MediaUtils;

public class LineChartView extends View {

    public float[] values;

    public final Paint strokePaint = new Paint();

    public Path linePath = new Path();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setLayerType exists only from API 11, so older devices skip the switch to software
        // rendering.
        if (MediaUtils.getSdkVersion() >= 11)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(MediaUtils.dipToPixels(context, 2));
        strokePaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        
        Paint paintlight = new Paint();
        paintlight.set(strokePaint);
        paintlight.setColor(Color.parseColor("#a0ffffff"));
        paintlight.setStrokeWidth(MediaUtils.dipToPixels(context, 6));
        paintlight.setStyle(Paint.Style.STROKE);
        paintlight.setMaskFilter(new BlurMaskFilter(
        				20, BlurMaskFilter.Blur.INNER));
    }

    /**
     * Maps 0 to the bottom of the padded area and max to its top; e.g. height 200 with 10 px top
     * and bottom padding leaves 180 px, so 50 of 100 lands at 180 - 90 + 10 = 100.
     */
    public final float valueToY(float value, float max) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        return (height - (value / max) * height)
                + getPaddingTop();
    }

    /**
     * Spaces indices evenly from the left padding edge to the right one; e.g. 5 values over 400 px
     * put index 2 at 200 px.
     */
    public final float indexToX(float index) {
        float width = getWidth() - getPaddingLeft()
                - getPaddingRight();
        return (index / (values.length - 1)) * width
                + getPaddingLeft();
    }

    /** Shows new points (0..100 each) and redraws. */
    public void setLine(float[] points) {
        values = points;
        invalidate();
    }

    /**
     * Keeps neighbour lookups inside the array, so -1 becomes 0 and anything past the end becomes
     * the last index, letting the first and last segments reuse their end points as missing
     * neighbours.
     */
    public final int clampIndex(int i) {
        return i > (values.length - 1) ? values.length - 1
                : (i < 0 ? 0 : i);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (values == null || values.length <= 0)
            return;

        float max = values[0];
        for (int i = 1; i < values.length; i++)
            if (values[i] > max)
                max = values[i];

        linePath.reset();

        Path path = new Path();
        path.moveTo(indexToX(0), valueToY(values[0], 100));

        int length = values.length;
        float x = 0;
        float y = 0;
        float controlX1 = 0;
        float controlX2 = 0;
        float controlY1 = 0;
        float controlY2 = 0;
        float startDiffX = 0;
        float startDiffY = 0;
        float endDiffX = 0;
        float endDiffY = 0;
        // Smooth curve: control points follow the slope between neighbouring points
        for (int i = 0; i < length - 1; i++) {
            x = indexToX(i);
            y = valueToY(values[i], 100);

            startDiffX = indexToX(i + 1)
                    - indexToX(clampIndex(i - 1));
            startDiffY = valueToY(values[clampIndex(i + 1)],
                    100)
                    - valueToY(values[clampIndex(i - 1)], 100);
            endDiffX = indexToX(clampIndex(i + 2)) - x;
            endDiffY = valueToY(values[clampIndex(i + 2)],
                    100) - y;

            // Each control point sits 15% of the neighbour difference away from its end point; for
            // the first segment clampIndex(i - 1) is 0, so the start slope comes from points 0 and
            // 1.
            controlX1 = x + startDiffX * 0.15f;
            controlY1 = y + startDiffY * 0.15f;
            controlX2 = indexToX(i + 1) - endDiffX * 0.15f;
            controlY2 = valueToY(values[i + 1], 100) - endDiffY
                    * 0.15f;

            path.cubicTo(controlX1, controlY1, controlX2,
                    controlY2, indexToX(i + 1), valueToY(
                            values[i + 1], 100));
        }

        linePath = path;
        canvas.drawPath(linePath, strokePaint);
    }

}
