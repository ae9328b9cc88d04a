/*
 * Draws a full background ring and, over it, a clockwise arc whose sweep follows the stored
 * progress. setProgress clamps the value and asks for a redraw, and onDraw sizes the stroke and
 * bounds from the current view dimensions on every draw.
 */
package com.elnonex.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that draws the progress (0 to 100) as that share of a full circle.
 */
public class CircularSeekBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0xFFDDDDDD);
        arc.setStyle(Paint.Style.STROKE);
        arc.setColor(0xFF0083E5);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0; invalidate then
        // schedules onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, e.g. 10 px for a 200 by 100 view; the bounds
        // are inset by a full stroke so the centred stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, track);
        // A start angle of -90 puts the arc's start at the top; each progress point is 3.6
        // degrees, so 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, arc);
    }
}
