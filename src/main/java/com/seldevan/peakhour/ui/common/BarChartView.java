/*
 * Draws the values array as equal-width rounded bars from a shared baseline, each scaled against
 * the largest value. The first bar holding that maximum is drawn at full opacity, and the others
 * at reduced alpha. Paints are set up once in the constructor, and onDraw lays everything out from
 * the current size and fields.
 */
package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seldevan.peakhour.R;

/**
 * Minimal bar chart: one bar per value with the highest bar accented,
 * the max value at the top left and labels under the first and last
 * bars. Bars use the primary color at reduced alpha.
 */
public class BarChartView extends View {

    public final float dp;
    public final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint peak = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    /**
     * onDraw reads these fields; an empty array draws nothing at all, not even the axis or labels.
     */
    public int[] values = new int[0];
    public String firstLabel = "";
    public String lastLabel = "";

    public BarChartView(Context context) { this(context, null); }
    public BarChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;

        int primary = context.getColor(R.color.primary);
        bar.setColor(primary);
        // 110 of 255 leaves normal bars at about 43% opacity, while the peak paint keeps full
        // opacity.
        bar.setAlpha(110);
        peak.setColor(primary);

        text.setColor(context.getColor(R.color.text_hint));
        text.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));

        axis.setColor(context.getColor(R.color.stroke_soft));
        axis.setStrokeWidth(dp);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int n = values.length;
        if (n == 0) return;
        float w = getWidth();
        float h = getHeight();
        float leftPad = 0;
        // The bottom 20 dp holds the x labels and the top 18 dp holds the max label; a view
        // shorter than 38 dp draws nothing.
        float bottomPad = 20 * dp;
        float topPad = 18 * dp;
        float chartH = h - topPad - bottomPad;
        if (chartH <= 0) return;

        // Starting at 1 keeps the division below from ever being by zero. If every value is 0, the
        // bars are flat and the top label reads 1.
        int max = 1;
        for (int v : values) max = Math.max(max, v);

        // Find the peak bucket so we can accent it.
        int peakIdx = -1;
        for (int i = 0; i < n; i++) {
            // The first index that equals max wins, so ties accent the leftmost bar.
            if (values[i] == max && max > 0) { peakIdx = i; break; }
        }

        // Axis line
        float baseY = topPad + chartH;
        canvas.drawLine(leftPad, baseY, w, baseY, axis);

        // Y-axis max label
        text.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.valueOf(max), leftPad, 12 * dp, text);

        // X-axis labels
        canvas.drawText(firstLabel, leftPad, h - 4 * dp, text);
        text.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(lastLabel, w, h - 4 * dp, text);

        // Bars
        float gap = (n > 45 ? 1 : n > 14 ? 2 : 6) * dp;
        // Example at dp 1: width 300 and 10 bars give gap 6, so barW = (300 - 54) / 10 = 24.6.
        float barW = (w - leftPad - gap * (n - 1)) / n;
        // The corner radius is at most half the bar width, so narrow bars do not get radii wider
        // than themselves.
        float cap = Math.min(barW / 2, 3 * dp);
        for (int i = 0; i < n; i++) {
            float x = leftPad + i * (barW + gap);
            // Example: chartH 100 and a value of 3 against max 12 gives a bar 25 px tall.
            float bh = chartH * values[i] / max;
            // Keep small non-zero bars visible.
            if (values[i] > 0 && bh < 2 * dp) bh = 2 * dp;
            float top = baseY - bh;
            rect.set(x, top, x + barW, baseY);
            canvas.drawRoundRect(rect, cap, cap, i == peakIdx ? peak : bar);
        }
    }
}
