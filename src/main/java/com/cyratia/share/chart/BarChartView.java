/*
 * Draws a bar chart with its own layout rather than computeRange. It fixes a plot area from the
 * margins and draws one grid line per value-scale text, starting from the top. It then splits the
 * width into equal slots and fills each slot with a bar whose height maps the scaled, clamped
 * value into minY..maxY. Bars are placed by their list index, not by x. All visible series share
 * the same slots, so a later series paints over an earlier one.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import chart.ChartPoint;
import chart.ChartSeries;

import java.util.ArrayList;

/**
 * Bar chart (satellite signal levels). Bar i of a series is points[i]: y the value, style its colour.
 * labels holds one text per bar slot (drawn under the bars), yLabels the texts of the value scale
 * from the top (maxY) down to minY, one per grid line. barWidth is the part of a slot a bar fills,
 * barScale multiplies the values.
 */
public class BarChartView extends ChartView {

    public final ArrayList<String> yLabels = new ArrayList<>();
    public final ArrayList<String> labels = new ArrayList<>();
    public float barWidth = 0.8f;
    public float barScale = 1.0f;

    public BarChartView(Context context) {
        super(context);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Grows the series with zero-valued points, each with its index as x, until index bar exists,
     * then sets that bar's value and colour. For example, setBar(0, 3, 42, c) on an empty series
     * adds points 0..3 and sets only point 3. A negative bar adds nothing and returns. The series
     * at index must already exist through addSeries.
     */
    public final void setBar(int index, int bar, double value, int color) {
        ChartSeries bars = series.get(index);
        while (bars.points.size() <= bar) {
            ChartPoint empty = new ChartPoint();
            empty.x = bars.points.size();
            bars.points.add(empty);
        }
        if (bar < 0) {
            return;
        }
        ChartPoint point = bars.points.get(bar);
        point.y = value;
        point.style = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float left = marginLeft * width;
        float top = marginTop * height;
        float right = width - marginRight * width;
        float textSize = labelPixels();
        // room for the bar labels under the bars
        float bottom = height - Math.max(marginBottom * height, 1.4f * textSize);
        float low = minY;
        // An empty or flat range, where maxY <= minY, is widened to one unit above minY for the
        // division below.
        float high = maxY > minY ? maxY : minY + 1.0f;
        paint.setTextSize(textSize);
        // value scale: one grid line per yLabels entry, the first at the top
        int lines = yLabels.size() - 1;
        // Fewer than two texts give no divisions of their own, so gridLines, or at least one, is
        // used instead. In that case only the texts that exist are drawn, from the top.
        if (lines < 1) {
            lines = gridLines > 0 ? gridLines : 1;
        }
        paint.setStrokeWidth(1.0f);
        for (int i = 0; i <= lines; i++) {
            float y = top + i * (bottom - top) / lines;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(gridColor);
            canvas.drawLine(left, y, right, y, paint);
            if (i < yLabels.size()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(yLabels.get(i), left - 4, y + textSize / 3, paint);
            }
        }
        int slots = labels.size();
        // The slot count is the larger of the label count and the first series' bar count. For
        // example, 8 labels and 12 bars give 12 slots; other series do not widen it.
        if (series.size() > 0 && series.get(0).points.size() > slots) {
            slots = series.get(0).points.size();
        }
        if (slots == 0) {
            return;
        }
        float slot = (right - left) / slots;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is shrunk to at most 80% of a slot so a bar label stays within its slot.
        paint.setTextSize(Math.min(textSize, 0.8f * slot));
        for (int s = 0; s < series.size(); s++) {
            ChartSeries bars = series.get(s);
            if (!bars.visible) {
                continue;
            }
            for (int i = 0; i < bars.points.size(); i++) {
                ChartPoint point = bars.points.get(i);
                float value = (float) (point.y * barScale);
                value = Math.max(low, Math.min(high, value));
                // Example: low 0, high 50, value 25, top 20 and bottom 370 give barTop 370 - 0.5 *
                // 350 = 195. Values were clamped to the range above, so a bar never rises past
                // top.
                float barTop = bottom - (value - low) / (high - low) * (bottom - top);
                float centre = left + (i + 0.5f) * slot;
                paint.setColor(point.style);
                // A slot 30 px wide with barWidth 0.8 gives a 24 px bar centred in it.
                canvas.drawRect(centre - slot * barWidth / 2, barTop, centre + slot * barWidth / 2, bottom, paint);
            }
        }
        paint.setColor(gridColor);
        for (int i = 0; i < labels.size(); i++) {
            // Labels are centred under their slots in gridColor; the baseline offset uses the
            // unshrunk text size.
            canvas.drawText(labels.get(i), left + (i + 0.5f) * slot, bottom + textSize * 1.1f, paint);
        }
    }
}
