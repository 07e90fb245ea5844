/*
 * A mutable plotted point; without a constructor all fields start at zero until set.
 */
package chart;

public final class ChartPoint {

    public double x;
    public double y;
    public int style;
}
