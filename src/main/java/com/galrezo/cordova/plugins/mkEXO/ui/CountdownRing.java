/*
 * Draws a progress ring as a faint full oval under a round-capped arc, both in the accent color
 * with a 2.4dp stroke. setElapsed clamps and stores the fraction and asks for a redraw, and onDraw
 * works out the sweep from it on each pass.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evdelia.R;

/**
 * A circular progress ring: a dim track with an accent arc sweeping
 * clockwise from 12 o'clock as {@link #setElapsed(float)} advances.
 */
public final class CountdownRing extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float elapsed = 0f;

    public CountdownRing(Context context) {
        this(context, null);
    }

    public CountdownRing(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2.4f * context.getResources().getDisplayMetrics().density;
        int color = context.getResources().getColor(R.color.av_accent_ink, null);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(color);
        // Alpha 64 of 255 keeps the track at about a quarter opacity under the fully opaque arc.
        track.setAlpha(64);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(color);
        // Decorative only.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** @param fraction 0 (nothing elapsed) … 1 (full ring). */
    public void setElapsed(float fraction) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        // A step from 0.500 to 0.501 is dropped without a redraw, while a step of 0.002 or more is
        // stored and redrawn.
        if (Math.abs(clamped - elapsed) < 0.002f) return; // skip changes too small to see
        elapsed = clamped;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The stroke is centered on the oval's edge, so insetting by half its width on every side
        // keeps it inside the view bounds.
        float inset = track.getStrokeWidth() / 2f;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(box, track);
        if (elapsed > 0f) {
            // Starting at -90 degrees puts the arc's start at 12 o'clock, and elapsed 0.25 sweeps
            // 90 degrees clockwise to 3 o'clock.
            canvas.drawArc(box, -90f, elapsed * 360f, false, arc);
        }
    }
}
