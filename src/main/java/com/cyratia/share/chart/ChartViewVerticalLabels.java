/*
 * Draws the y value texts of a linked chart in its own view. It repeats the chart's grid spacing
 * and value steps so each text lines up with the matching grid line.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The y axis values of a line chart, drawn beside the horizontal scroll view so they stay in place
 * while a wide chart scrolls. The chart (ChartView.verticalLabels) links and refreshes it.
 */
public class ChartViewVerticalLabels extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // set by the chart when it draws
    public ChartView chart = null;

    public ChartViewVerticalLabels(Context context) {
        super(context);
    }

    public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the chart has drawn once and left a valid range.
        if (chart == null || chart.getHeight() <= 0 || chart.highY <= chart.lowY) {
            return;
        }
        // the chart may sit lower than this view
        int[] chartLocation = new int[2];
        int[] location = new int[2];
        chart.getLocationInWindow(chartLocation);
        getLocationInWindow(location);
        // Window positions convert chart y into this view's y; for example, a chart at 300 and
        // this view at 250 give an offset of 50.
        float offset = chartLocation[1] - location[1];
        int lines = chart.gridLines > 0 ? chart.gridLines : 1;
        paint.setTextSize(chart.labelPixels());
        paint.setColor(chart.gridColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= lines; i++) {
            float y = offset + chart.plotBottom - i * (chart.plotBottom - chart.plotTop) / lines;
            float value = chart.lowY + i * (chart.highY - chart.lowY) / lines;
            // Texts are right-aligned 4 px from this view's right edge, next to the chart.
            canvas.drawText(ChartView.formatValue(value, (chart.highY - chart.lowY) / lines), getWidth() - 4, y + chart.labelPixels() / 3, paint);
        }
    }
}
