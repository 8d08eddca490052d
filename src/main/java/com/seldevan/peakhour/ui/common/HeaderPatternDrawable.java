/*
 * Draws a decorative header background that is laid out entirely from the current bounds.
 * onBoundsChange rebuilds the three gradient shaders for the new rectangle. draw then paints, in
 * order: the base gradient, the accent glow, a grid that fades toward the bottom, and outline
 * motifs placed at fixed fractions of width and height, all sharing one stroke paint. Motifs that
 * rotate wrap their drawing in save/restore, so rotations do not leak into the next motif. The
 * reusable path and rect are shared between motifs and squiggle, and each user resets them first.
 */
package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.seldevan.peakhour.R;

/**
 * Header background: a vertical brand gradient, a soft accent glow at
 * the bottom right, a fading grid and scattered line motifs.
 *
 * Vector-drawn (no PNG). Every motif is placed by fraction of the
 * bounds, so the pattern scales with the header.
 */
public final class HeaderPatternDrawable extends Drawable {

    public final float dp;
    public final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF tmp = new RectF();
    // Bottom-rounded clip shape, reused across frames. Radius 0 = no clip.
    public final Path clip = new Path();
    /**
     * Read on every draw, so a new value takes effect on the next draw.
     */
    public float bottomRadius = 0f;

    /**
     * Colors are resolved once from the constructor's context; later theme or resource changes do
     * not update them.
     */
    public final int cTop, cBottom, cAccent;

    public HeaderPatternDrawable(@NonNull Context context) {
        dp = context.getResources().getDisplayMetrics().density;
        cTop = ContextCompat.getColor(context, R.color.primary);
        cBottom = ContextCompat.getColor(context, R.color.primary_light);
        cAccent = ContextCompat.getColor(context, R.color.accent);

        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(1f * dp);

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.6f * dp);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        // Alpha 0x40 is 64 of 255, about 25% white; the dots below use 0x38.
        line.setColor(0x40FFFFFF);

        dot.setStyle(Paint.Style.FILL);
        dot.setColor(0x38FFFFFF);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds are skipped. The gradient shaders exist only after onBoundsChange has run.
        if (b.isEmpty()) return;
        final float w = b.width(), h = b.height();
        // Paired with the final restore, so the clip is removed for whatever draws next on this
        // canvas.
        canvas.save();
        // Clip to rounded bottom corners.
        if (bottomRadius > 0) {
            clip.reset();
            tmp.set(b);
            // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left;
            // zeros keep the top corners square.
            clip.addRoundRect(tmp, new float[]{0, 0, 0, 0,
                    bottomRadius, bottomRadius, bottomRadius, bottomRadius},
                    Path.Direction.CW);
            canvas.clipPath(clip);
        }

        // Filled through the vertical gradient shader built in onBoundsChange.
        canvas.drawRect(b, bg);

        // Soft accent glow.
        canvas.drawRect(b, glow);

        // Faint grid of fine squares.
        final float cell = 22 * dp;
        // Lines start half a cell in from the edge. With a 22 dp cell at density 2 (44 px), the
        // first line is 22 px from the left.
        for (float gx = b.left + cell / 2; gx < b.right; gx += cell)
            canvas.drawLine(gx, b.top, gx, b.bottom, grid);
        for (float gy = b.top + cell / 2; gy < b.bottom; gy += cell)
            canvas.drawLine(b.left, gy, b.right, gy, grid);

        // --- Motifs, placed by fraction of bounds ---

        // House outline (slightly tilted).
        {
            // Anchored at 11% of the width and 26% of the height, so the house moves with the
            // header size but keeps its 9 dp scale.
            float cx = b.left + w * 0.11f, cy = b.top + h * 0.26f;
            float s = 9 * dp;
            canvas.save();
            // Tilts the house 8 degrees counter-clockwise about its own center; the surrounding
            // save/restore limits the tilt to this motif.
            canvas.rotate(-8, cx, cy);
            path.reset();
            // A separate moveTo starts each stroke: the roof peak here, then the walls and floor,
            // then the door, so no connecting lines appear between them.
            path.moveTo(cx - s * 1.35f, cy - s * 0.15f);
            path.lineTo(cx, cy - s * 1.3f);
            path.lineTo(cx + s * 1.35f, cy - s * 0.15f);
            path.moveTo(cx - s, cy - s * 0.15f);
            path.lineTo(cx - s, cy + s * 0.9f);
            path.lineTo(cx + s, cy + s * 0.9f);
            path.lineTo(cx + s, cy - s * 0.15f);
            path.moveTo(cx - s * 0.25f, cy + s * 0.9f);
            path.lineTo(cx - s * 0.25f, cy + s * 0.35f);
            path.lineTo(cx + s * 0.25f, cy + s * 0.35f);
            path.lineTo(cx + s * 0.25f, cy + s * 0.9f);
            canvas.drawPath(path, line);
            canvas.restore();
        }

        // Plus sign and a ring.
        {
            float cx = b.left + w * 0.27f, cy = b.top + h * 0.1f;
            float s = 5 * dp;
            canvas.drawLine(cx - s, cy, cx + s, cy, line);
            canvas.drawLine(cx, cy - s, cx, cy + s, line);
            canvas.drawCircle(b.left + w * 0.2f, b.top + h * 0.52f, s, line);
        }

        // Two bent parallel lines beside a short vertical bar.
        {
            float x = b.left + w * 0.05f, y = b.top + h * 0.7f;
            float t = 6 * dp;
            canvas.save();
            canvas.rotate(4, x, y);
            for (int i = 0; i < 2; i++) {
                // The second line is shifted 0.9 t down and inward, while both still end at y +
                // 3t, so the pair stays parallel through the bend.
                float off = i * 0.9f * t;
                path.reset();
                path.moveTo(x, y + off);
                path.lineTo(x + 2f * t - off, y + off);
                path.quadTo(x + 3f * t - off, y + off, x + 3f * t - off, y + t + off);
                path.lineTo(x + 3f * t - off, y + 3f * t);
                canvas.drawPath(path, line);
            }
            canvas.drawLine(x, y - 0.4f * t, x, y + 1.3f * t, line);
            canvas.restore();
        }

        // Wavy underline.
        {
            float x = b.left + w * 0.24f, y = b.top + h * 0.9f;
            squiggle(canvas, x, y, 46 * dp, 4 * dp);
        }
        // Ruler with alternating tick heights.
        {
            float x = b.left + w * 0.66f, y = b.top + h * 0.09f;
            float len = 62 * dp;
            canvas.save();
            canvas.rotate(-4, x, y);
            canvas.drawLine(x, y, x + len, y, line);
            int ticks = 8;
            for (int i = 0; i <= ticks; i++) {
                // With len 62 dp and 8 intervals, ticks fall every 7.75 dp. That makes 9 ticks,
                // alternating 6 dp for even indices and 3.5 dp for odd ones.
                float tx = x + len * i / ticks;
                float th = (i % 2 == 0 ? 6 : 3.5f) * dp;
                canvas.drawLine(tx, y, tx, y + th, line);
            }
            canvas.restore();
        }

        // Ring + plus.
        {
            float cx = b.left + w * 0.91f, cy = b.top + h * 0.22f;
            canvas.drawCircle(cx, cy, 7 * dp, line);
            float cx2 = b.left + w * 0.82f, cy2 = b.top + h * 0.34f;
            float s = 5 * dp;
            canvas.drawLine(cx2 - s, cy2, cx2 + s, cy2, line);
            canvas.drawLine(cx2, cy2 - s, cx2, cy2 + s, line);
        }

        // Staggered brick grid (3 rows of 3).
        {
            float x = b.left + w * 0.8f, y = b.top + h * 0.66f;
            float step = 7 * dp;
            canvas.save();
            canvas.rotate(-6, x, y);
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++) {
                    // Each brick is two steps wide, so bricks in a row meet end to end; odd rows
                    // shift one step to stagger the joints.
                    float cx = x + c * 2 * step + ((r % 2) * step);
                    float cy = y + r * step;
                    tmp.set(cx, cy, cx + step * 2, cy + step);
                    canvas.drawRoundRect(tmp, 1.5f * dp, 1.5f * dp, line);
                }
            canvas.restore();
        }

        // Second wavy underline.
        squiggle(canvas, b.left + w * 0.55f, b.top + h * 0.93f, 40 * dp, 3.5f * dp);

        // Sparkles.
        float[][] stars = {
                {0.34f, 0.3f}, {0.08f, 0.46f}, {0.93f, 0.5f},
                {0.7f, 0.52f}, {0.4f, 0.82f},  {0.96f, 0.88f},
                {0.13f, 0.9f}, {0.62f, 0.22f},
        };
        // Each star pair is a fraction of width and height, so the 8 dots keep their relative
        // spots at any size.
        for (float[] s : stars)
            canvas.drawCircle(b.left + w * s[0], b.top + h * s[1], 1.8f * dp, dot);
        canvas.restore();
    }

    // Six-segment wave along y; control points alternate at -2 and +2 times amp.
    public final void squiggle(Canvas canvas, float x, float y, float width, float amp) {
        path.reset();
        path.moveTo(x, y);
        int steps = 6;
        float step = width / steps;
        for (int i = 0; i < steps; i++) {
            // A quadratic curve reaches only halfway to its control point: the midpoint is (y +
            // 2·(y + 2amp) + y) / 4 = y + amp. Doubling the offset therefore gives crests of
            // exactly amp.
            float y1 = (i % 2 == 0 ? -amp : amp) * 2f;
            float cx = x + i * step + step / 2;
            float tx = x + (i + 1) * step;
            path.quadTo(cx, y + y1, tx, y);
        }
        canvas.drawPath(path, line);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        // Shaders are built in absolute coordinates, so they must be rebuilt whenever the bounds
        // move or resize.
        bg.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                cTop, cBottom, Shader.TileMode.CLAMP));
        // warm accent radial, bottom-right, very soft
        float r = Math.max(bounds.width(), bounds.height()) * 0.75f;
        // The glow is centered 8% in from the right edge on the bottom edge, with a radius of 0.75
        // of the longer side; for 400 × 200 bounds that is 300.
        glow.setShader(new RadialGradient(bounds.right - bounds.width() * 0.08f,
                bounds.bottom, r,
                (cAccent & 0x00FFFFFF) | 0x3A000000,
                cAccent & 0x00FFFFFF, Shader.TileMode.CLAMP));
        // grid fades out towards the bottom
        grid.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                0x2AFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(@Nullable ColorFilter cf) { }
    /**
     * Reported as translucent because the motifs, grid and glow use partly transparent colors and
     * the rounded clip leaves the corners empty.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
