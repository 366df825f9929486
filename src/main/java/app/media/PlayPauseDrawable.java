/*
 * Draws a two-shape media icon whose outline, shift and rotation are all blended by one progress
 * value. onBoundsChange derives the sizes from the bounds, and draw rebuilds both paths from those
 * sizes and the current progress on every frame. createAnimator drives progress through
 * progressProperty, whose setter invalidates, so each animator frame redraws. The reversed flag is
 * shared by the animator and draw: it picks the run's direction and the rotation range, and it
 * flips when a run ends. Every size stays zero until bounds are set, so nothing visible is drawn
 * before that.
 */
package app.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * Two-shape icon that morphs as progress runs 0 to 1. Each finished run flips the direction of the
 * next.
 */
public class PlayPauseDrawable extends Drawable {
    /**
     * Lets ObjectAnimator read and write progress directly on a given drawable.
     */
    public static final Property<PlayPauseDrawable, Float> progressProperty = new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
        @Override
        public Float get(PlayPauseDrawable drawable) {
            return drawable.progress;
        }

        @Override
        public void set(PlayPauseDrawable drawable, Float value) {
            // Invalidating on every set makes each animator frame redraw.
            drawable.progress = value;
            drawable.invalidateSelf();
        }
    };
    /**
     * Height of both shapes, 0.45 of the bound height. It is also the base width of the finished
     * triangle.
     */
    public float barHeight;
    /**
     * Both paths are reused across frames and rewound at the start of draw, so draw allocates no
     * new paths.
     */
    public final Path firstPath = new Path();
    public final Path secondPath = new Path();
    /**
     * Width of each bar at progress 0, a tenth of the bound width.
     */
    public float gap;
    public final RectF bounds;
    public float height;
    /**
     * Space between the two bars at progress 0, an eighth of the bound width. It shrinks to 0 as
     * progress reaches 1.
     */
    public float offset;
    public final Paint paint;
    /**
     * Ranges from 0 to 1 under the animator: 0 draws the two bars and 1 draws the triangle.
     */
    public float progress;
    /**
     * False before the first run. Each run that ends flips it.
     */
    public boolean reversed;
    /**
     * width and height are cached from the bounds and give the rotation pivot and the centring
     * translate.
     */
    public float width;

    public PlayPauseDrawable(Context context) {
        super();
        paint = new Paint();
        bounds = new RectF();
        context.getResources();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public static float interpolate(float from, float to, float interpolation) {
        // Linear blend: 0 gives from and 1 gives to, e.g. interpolate(0, 90, 0.5) = 45.
        return ((to - from) * interpolation) + from;
    }

    public Animator createAnimator() {
        // Runs 0→1 when not reversed and 1→0 when reversed. reversed flips in onAnimationEnd,
        // which also fires on cancel.
        Animator animator = ObjectAnimator.ofFloat(this, progressProperty, new float[]{reversed ? 1.0f : 0.0f, !reversed ? 1.0f : 0.0f});
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                reversed ^= true;
            }
        });
        return animator;
    }

    public int getOpacity() {
        // Only the shapes are painted and the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void draw(Canvas canvas) {
        // Without the rewind, each frame's outlines would be added to the previous ones.
        firstPath.rewind();
        secondPath.rewind();
        // At progress 0 this draws two gap-wide bars spaced offset apart. At 1 both become right
        // triangles meeting at x = barHeight/2, forming one triangle barHeight wide.
        float start = interpolate(offset, 0.0f, progress);
        // With 100x80 bounds (gap 10, offset 12.5, barHeight 36), progress 0 gives start 12.5, mid
        // 10 and end 32.5, so the bars span x 0–10 and 22.5–32.5. Progress 1 gives start 0, mid
        // 18, edge 18 and end 36, so both shapes meet at x 18.
        float mid = interpolate(gap, barHeight / 2.0f, progress);
        float edge = interpolate(0.0f, mid, progress);
        float end = (mid * 2.0f) + start;
        float midpointPlusHorizontalOffset = start + mid;
        float middleJoint = interpolate(end, midpointPlusHorizontalOffset, progress);
        // Shapes are drawn upward from y = 0. The later translate by barHeight/2 centres them
        // vertically.
        firstPath.moveTo(0.0f, 0.0f);
        firstPath.lineTo(edge, -barHeight);
        firstPath.lineTo(mid, -barHeight);
        firstPath.lineTo(mid, 0.0f);
        firstPath.close();
        secondPath.moveTo(midpointPlusHorizontalOffset, 0.0f);
        secondPath.lineTo(midpointPlusHorizontalOffset, -barHeight);
        secondPath.lineTo(middleJoint, -barHeight);
        secondPath.lineTo(end, 0.0f);
        secondPath.close();
        // Save and restore keep these transforms from reaching anything else drawn on the canvas.
        canvas.save();
        // Shifts the shapes right by up to barHeight/8, 4.5 for barHeight 36, as progress reaches
        // 1. It is applied before the rotation, so it is a plain horizontal shift on screen.
        canvas.translate(interpolate(0.0f, barHeight / 8.0f, progress), 0.0f);
        // Forward runs turn 0→90°, reversed runs 90→180°, so the icon keeps turning the same way.
        float rotation = reversed ? 1.0f - progress : progress;
        float from = reversed ? 90.0f : 0.0f;
        // The pivot is the centre of the bounds, so the icon turns in place.
        canvas.rotate(interpolate(from, 90.0f + from, rotation), width / 2.0f, height / 2.0f);
        // end is the total shape width, so this centres the shapes in the bounds.
        canvas.translate((width / 2.0f) - (end / 2.0f), (height / 2.0f) + (barHeight / 2.0f));
        canvas.drawPath(firstPath, paint);
        canvas.drawPath(secondPath, paint);
        canvas.restore();
    }

    /**
     * Sizes follow the bounds, e.g. 100x80 gives gap 10, offset 12.5 and barHeight 36.
     */
    public void onBoundsChange(Rect bounds) {
        // this.bounds is the RectF field, and the parameter shadows it. Every later size is read
        // from that field.
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        width = this.bounds.width();
        height = this.bounds.height();
        gap = width / 10.0f;
        barHeight = height * 0.45f;
        offset = width / 8.0f;
    }

    /**
     * Alpha goes through the paint, so it fades both shapes together.
     */
    public void setAlpha(int i) {
        paint.setAlpha(i);
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
