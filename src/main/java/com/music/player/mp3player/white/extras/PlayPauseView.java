/*
 * Draws a round button: a filled circle with a 2 px outline, and the PlayPauseDrawable glyph inset
 * inside it. onSizeChanged gives the drawable a square centred in the view and shrunk by a quarter
 * of its side on each edge, and onDraw moves the canvas to that square's corner before drawing it.
 * morphTo ends any running animator and then starts the drawable's animator only when the
 * drawable's reversed flag differs from the requested shape; isPlayShown reads the same flag. The
 * drawable's callback is this view and verifyDrawable accepts it, so invalidations from the
 * drawable during a morph redraw the view.
 */
package com.music.player.mp3player.white.extras;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.media.PlayPauseDrawable;

/**
 * Round play/pause button. The icon is a PlayPauseDrawable, whose two bars (pause) morph
 * into one triangle (play) and back.
 */
public class PlayPauseView extends View {
    /**
     * Owned by this view; its bounds are set only in onSizeChanged, so it has none before the
     * first layout.
     */
    public final PlayPauseDrawable drawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The last animator morphTo started; it stays null until the first morph that changes the
     * shape.
     */
    public Animator animator;
    /**
     * ARGB colour of the circle while the button is not pressed.
     */
    public int fillColor = 0xff2196f3;
    /**
     * ARGB colour of the 2 px outline drawn over the fill.
     */
    public int strokeColor = 0xff2196f3;
    /** Colour laid over the circle while the button is pressed. */
    public int tintColor = 0xff2196f3;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new PlayPauseDrawable(context);
        // View.invalidateDrawable only redraws for drawables that verifyDrawable accepts, so this
        // callback and the override below must stay together.
        drawable.setCallback(this);
        // Being clickable lets a press change the pressed state, which reaches
        // drawableStateChanged and brings in tintColor.
        setClickable(true);
        setFocusable(true);
    }

    /** Shows the pause bars, the icon of a track that is playing. */
    public void showPause() {
        morphTo(false);
    }

    /** Shows the play triangle. */
    public void showPlay() {
        morphTo(true);
    }

    /** The drawable shows the triangle once a forward run has ended, which flips reversed on. */
    public boolean isPlayShown() {
        return drawable.reversed;
    }

    public final void morphTo(boolean play) {
        // A running morph is finished first, so reversed tells the shape the icon ends on.
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
        // Only a change of shape animates, so calling showPlay twice in a row starts a single
        // morph.
        if (drawable.reversed != play) {
            animator = drawable.createAnimator();
            animator.setDuration(200);
            animator.start();
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Without this, invalidations the drawable sends during a morph would not redraw the view.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // The circle's colour depends on isPressed, so every state change needs a redraw.
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        int inset = size / 4;
        // Example: w = 200, h = 100 gives size 100 and inset 25, so the bounds are (75, 25, 125,
        // 75), a 50 × 50 square centred in the view.
        drawable.setBounds((w - size) / 2 + inset, (h - size) / 2 + inset, (w + size) / 2 - inset, (h + size) / 2 - inset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The 2 px inset keeps the 2 px outline, which is centred on the radius, inside the view's
        // edges.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isPressed() ? tintColor : fillColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(strokeColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        // The drawable draws its shapes from the canvas origin over its width and height, not at
        // its bounds' corner, so the canvas is moved there first to keep the glyph centred.
        canvas.save();
        canvas.translate(drawable.getBounds().left, drawable.getBounds().top);
        drawable.draw(canvas);
        canvas.restore();
    }
}
