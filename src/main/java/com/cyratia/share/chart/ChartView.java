/*
 * Holds the series and range shared by the line and bar charts and turns data values into screen
 * positions. addPoint scales each raw value, widens the range when auto-ranging and schedules a
 * redraw. computeRange then derives the drawn range lowX..highX, lowY..highY and the plot
 * rectangle from the current size. toScreenX, toScreenY and drawGrid read those fields, so
 * computeRange must run before them in each drawing. When verticalLabels is set, the y values are
 * left to that view, which reads the same fields once drawGrid hands it this chart.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import chart.ChartPoint;
import chart.ChartSeries;

import java.util.ArrayList;

/**
 * Base of the line and bar charts. addPoint takes raw values and scales them by xFactor/yFactor
 * (unit conversion); with autoRangeX/Y the range grows with the points, otherwise minX..maxX and
 * minY..maxY stay as set. The y axis has gridLines divisions; with autoRangeY its ends are rounded
 * to multiples of gridStep. Margins are fractions of the view size.
 */
public class ChartView extends View {

    public final ArrayList<ChartSeries> series = new ArrayList<>();
    public double xFactor = 1.0;
    public double yFactor = 1.0;
    /**
     * Margins are fractions of the view size; for example, marginLeft 0.1 on a 600 px wide view
     * leaves 60 px for the value texts.
     */
    public float marginLeft = 0.1f, marginTop = 0.05f, marginRight = 0.03f, marginBottom = 0.06f;
    public int gridColor = 0xFFAAAAAA;
    public int gridLines = 10;
    public int gridStep = 10;
    public int labelSize = 11;
    public boolean showLegend = false;
    public boolean autoRangeX = true, autoRangeY = true;
    // an empty range (min > max) means no point yet
    public float minX = 0.0f, maxX = 0.0f;
    public float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    public ChartViewVerticalLabels verticalLabels = null;

    // the range and plot area of the last drawing, also read by verticalLabels
    public float lowX, highX, lowY, highY;
    /**
     * Pixel bounds of the plot rectangle, set by computeRange and used by every coordinate
     * conversion.
     */
    public float plotLeft, plotTop, plotRight, plotBottom;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the width set in the layout params (scaleChart), also inside a scroller that leaves the width open
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a positive layout width replaces the measured width; MATCH_PARENT and WRAP_CONTENT
        // are negative constants and keep the normal measurement.
        if (getLayoutParams() != null && getLayoutParams().width > 0) setMeasuredDimension(getLayoutParams().width, getMeasuredHeight());
    }

    public final void addSeries(float width, int color, int fillColor) {
        series.add(new ChartSeries(width, color, fillColor));
    }

    /**
     * Stores the point in converted units, e.g. x 1500 with xFactor 0.001 becomes 1.5. Only the
     * auto-ranged axes widen their range, and the first point sets both y ends because the y range
     * starts empty. postInvalidate only schedules the redraw and may be called off the UI thread.
     * index must name a series added earlier.
     */
    public final void addPoint(int index, double x, double y, int style) {
        ChartPoint point = new ChartPoint();
        point.x = x * xFactor;
        point.y = y * yFactor;
        point.style = style;
        if (autoRangeX) {
            if (point.x > maxX) maxX = (float) point.x;
            if (point.x < minX) minX = (float) point.x;
        }
        if (autoRangeY) {
            if (point.y > maxY) maxY = (float) point.y;
            if (point.y < minY) minY = (float) point.y;
        }
        series.get(index).points.add(point);
        postInvalidate();
    }

    public final void clearSeries(int index) {
        ChartSeries s = series.get(index);
        s.points.clear();
        // Dropping currentPoint as well keeps the line chart from drawing a dot for a cleared
        // series.
        s.currentPoint = null;
        postInvalidate();
    }

    // removes all points; a range that follows the points starts again
    public final void clear() {
        for (int i = 0; i < series.size(); i++) {
            clearSeries(i);
        }
        if (autoRangeX) {
            minX = 0.0f;
            maxX = 0.0f;
        }
        if (autoRangeY) {
            minY = Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;
        }
    }

    /**
     * labelSize in scaled pixels; for example, 11 with a scaled density of 2 gives 22 px.
     */
    public final float labelPixels() {
        return labelSize * getResources().getDisplayMetrics().scaledDensity;
    }

    // works out lowX..highX, lowY..highY and the plot area for a drawing of the current size
    public final void computeRange() {
        int width = getWidth();
        int height = getHeight();
        // With a separate label view, the value texts are not drawn here, so only a thin left
        // margin is kept.
        plotLeft = verticalLabels != null ? 0.02f * width : marginLeft * width;
        plotTop = marginTop * height;
        plotRight = width - marginRight * width;
        // Leaves one label height under the plot for the x texts.
        plotBottom = height - marginBottom * height - labelPixels();
        lowX = minX;
        // A flat or empty x range is widened to one unit so that highX - lowX is positive for the
        // conversions.
        highX = maxX > minX ? maxX : minX + 1.0f;
        lowY = minY;
        highY = maxY;
        // With no y point yet, the chart shows 0..2 * gridStep, which is 0..20 with the default
        // step.
        if (lowY > highY) {
            lowY = 0.0f;
            highY = gridStep > 0 ? gridStep * 2 : 1.0f;
        }
        if (autoRangeY && gridStep > 0) {
            // Rounds the ends outward to the step, so values 13..47 with step 10 are drawn as
            // 10..50.
            lowY = (float) Math.floor(lowY / gridStep) * gridStep;
            highY = (float) Math.ceil(highY / gridStep) * gridStep;
        }
        // A single value, e.g. 20..20 after rounding, becomes 20..30 so the y scale keeps a
        // non-zero height.
        if (highY <= lowY) {
            highY = lowY + (gridStep > 0 ? gridStep : 1.0f);
        }
    }

    public final float toScreenX(double x) {
        // Linear map of lowX..highX onto plotLeft..plotRight; values outside the range land
        // outside the plot rectangle.
        return plotLeft + (float) ((x - lowX) / (highX - lowX)) * (plotRight - plotLeft);
    }

    public final float toScreenY(double y) {
        // Screen y grows downwards, so lowY maps to plotBottom and highY to plotTop.
        return plotBottom - (float) ((y - lowY) / (highY - lowY)) * (plotBottom - plotTop);
    }

    /**
     * A step of one or more, or a whole value, prints a rounded integer, so 3.0 gives "3".
     * Otherwise the value gets one decimal with a dot as separator whatever the device locale, so
     * 2.5 gives "2.5".
     */
    public static String formatValue(float value, float step) {
        if (step >= 1.0f || value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }

    // horizontal grid lines with their values (unless verticalLabels shows them) and the x grid
    public final void drawGrid(Canvas canvas) {
        // Draws from the fields computeRange sets, so that must have run for the current size.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setTextSize(labelPixels());
        int lines = gridLines > 0 ? gridLines : 1;
        for (int i = 0; i <= lines; i++) {
            float y = plotBottom - i * (plotBottom - plotTop) / lines;
            paint.setColor(gridColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(plotLeft, y, plotRight, y, paint);
            if (verticalLabels == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.RIGHT);
                // Values rise from lowY on the bottom line to highY on the top one.
                float value = lowY + i * (highY - lowY) / lines;
                canvas.drawText(formatValue(value, (highY - lowY) / lines), plotLeft - 4, y + labelPixels() / 3, paint);
            }
        }
        // x grid: a round step giving one line per 120 px or more
        double range = highX - lowX;
        // Example: a range of 1000 over 600 px wants 200 units per line. The power of ten below
        // that is 100, and 2 * 100 covers 200, so the step is 200. Trying 2, 5 and then 10 times
        // the power of ten keeps the labels round.
        double wanted = range * 120.0 / Math.max(1.0f, plotRight - plotLeft);
        double step = Math.pow(10, Math.floor(Math.log10(wanted)));
        if (step * 2 >= wanted) {
            step *= 2;
        } else if (step * 5 >= wanted) {
            step *= 5;
        } else {
            step *= 10;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        // Starts at the first multiple of the step at or above lowX. The step/1000 tolerance keeps
        // the last line when rounding puts it just above highX.
        for (double x = Math.ceil(lowX / step) * step; x <= highX + step / 1000; x += step) {
            float sx = toScreenX(x);
            paint.setColor(gridColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(sx, plotTop, sx, plotBottom, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(formatValue((float) x, (float) step), sx, plotBottom + labelPixels() * 1.1f, paint);
        }
        if (verticalLabels != null) {
            // Hands the label view this chart and repaints it so it shows the range just computed.
            verticalLabels.chart = this;
            verticalLabels.postInvalidate();
        }
    }
}
