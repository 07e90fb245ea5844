/*
 * Draws each visible series as a path across the computed range. computeRange and drawGrid run
 * first; then the lines, fills and current-point dots are drawn clipped to the plot area. The
 * legend is drawn only after the clip is restored.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import chart.ChartPoint;
import chart.ChartSeries;

/**
 * Line chart: each visible series as a line (smooth: curves through the midpoints), filled down to
 * the x axis when filled and fillColor != 0; currentPoint as a dot. The legend shows the last value
 * of every visible series in its colour.
 */
public class LineChartView extends ChartView {

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        computeRange();
        drawGrid(canvas);
        canvas.save();
        // The clip keeps points outside the range from drawing over the margins and labels; the
        // restore below undoes it.
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
        for (int s = 0; s < series.size(); s++) {
            ChartSeries line = series.get(s);
            if (!line.visible) {
                continue;
            }
            int count = line.points.size();
            if (count > 0) {
                Path path = new Path();
                ChartPoint first = line.points.get(0);
                float lastX = toScreenX(first.x);
                float lastY = toScreenY(first.y);
                path.moveTo(lastX, lastY);
                for (int i = 1; i < count; i++) {
                    ChartPoint point = line.points.get(i);
                    float x = toScreenX(point.x);
                    float y = toScreenY(point.y);
                    if (line.smooth) {
                        // Each curve uses the previous point as control and ends at the midpoint
                        // to the next point. So for points A, B, C the path runs straight from A
                        // to the middle of AB, curves around B to the middle of BC, and the lineTo
                        // after the loop finishes at C.
                        path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                    } else {
                        path.lineTo(x, y);
                    }
                    lastX = x;
                    lastY = y;
                }
                if (line.smooth) {
                    path.lineTo(lastX, lastY);
                }
                // A fill needs at least two points. It closes a copy of the line down to
                // plotBottom and back under the first point.
                if (line.filled && line.fillColor != 0 && count > 1) {
                    Path area = new Path(path);
                    area.lineTo(lastX, plotBottom);
                    area.lineTo(toScreenX(first.x), plotBottom);
                    area.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.fillColor);
                    canvas.drawPath(area, paint);
                }
                // The stroke is drawn after the fill so the line stays on top of it.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line.width);
                paint.setColor(line.color);
                canvas.drawPath(path, paint);
            }
            // The dot is drawn even for a series without points; a line width of 2 gives a radius
            // of 7 px.
            if (line.currentPoint != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.color);
                canvas.drawCircle(toScreenX(line.currentPoint.x), toScreenY(line.currentPoint.y), 2.5f * line.width + 2, paint);
            }
        }
        canvas.restore();
        if (showLegend) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(labelPixels() * 1.2f);
            paint.setTextAlign(Paint.Align.RIGHT);
            float y = plotTop + labelPixels() * 1.4f;
            for (int s = 0; s < series.size(); s++) {
                ChartSeries line = series.get(s);
                if (line.visible && line.points.size() > 0) {
                    paint.setColor(line.color);
                    // Shows the last value of each visible, non-empty series, rounded to an
                    // integer by the step of 1, one row per series from the top right.
                    canvas.drawText(formatValue((float) line.points.get(line.points.size() - 1).y, 1.0f), plotRight - 6, y, paint);
                    y += labelPixels() * 1.4f;
                }
            }
        }
    }
}
