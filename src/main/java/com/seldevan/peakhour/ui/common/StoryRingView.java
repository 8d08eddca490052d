/*
 * Draws a ring in the primary colour around the view's padded area, split into as many equal arcs
 * as setSegments asks for, with small gaps between arcs. A count of one draws a closed ring
 * instead.
 */
package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.seldevan.peakhour.R;

/** Ring around a product photo with one arc per photo, like a story ring. */
public class StoryRingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * At least 1; changed only through setSegments.
     */
    private int segments = 1;

    public StoryRingView(Context context) { this(context, null); }

    public StoryRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));
    }

    /** Number of arcs (photos); at least one. */
    public void setSegments(int n) {
        int s = Math.max(1, n);
        // Skips the redraw when the count is unchanged.
        if (s == segments) return;
        segments = s;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the outer edge of the stroke stays inside
        // the view.
        float half = paint.getStrokeWidth() / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // One segment is a full ring with no gap.
        if (segments == 1) { canvas.drawOval(oval, paint); return; }
        // Gap is in degrees; slots start at -90 (the top) and run clockwise, each arc starting
        // half a gap into its slot. With 3 segments the sweep is 120 and the arcs start at -86, 34
        // and 154, each 112 degrees long.
        float gap = 8f;
        float sweep = 360f / segments;
        for (int i = 0; i < segments; i++) {
            canvas.drawArc(oval, -90f + i * sweep + gap / 2f, sweep - gap, false, paint);
        }
    }
}
