/*
 * Drawing settings of one series plus its points. The list reference is final but its contents are
 * not, so callers add and clear points in place.
 */
package chart;

import java.util.ArrayList;

/**
 * One line (or the bars) of a chart. points holds ChartPoint values already scaled by the chart's
 * xFactor/yFactor; currentPoint, when set, is the live position drawn as a marker.
 */
public final class ChartSeries {

    public final ArrayList<ChartPoint> points = new ArrayList<>();
    public ChartPoint currentPoint = null;
    public float width;
    public int color;
    public int fillColor;
    /**
     * A new series is drawn plain: not smoothed, not filled, but visible.
     */
    public boolean smooth = false;
    public boolean filled = false;
    public boolean visible = true;

    public ChartSeries(float width, int color, int fillColor) {
        this.width = width;
        this.color = color;
        this.fillColor = fillColor;
    }
}
