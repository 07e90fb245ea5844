/*
 * Records a short ride in the main activity from simulated location fixes and heart-rate and power
 * sensor broadcasts. It then checks the points each chart series collected, the chart page titles,
 * zooming, the altitude source cycle, and that a second recording starts its charts afresh. The
 * window helper measures, lays out and draws the whole decor view into a bitmap in native graphics
 * mode. lineColumns then counts chart columns whose pixels match a non-empty series' colour, so
 * the drawing is checked by pixels and not only by data. A second test feeds GNSS status through
 * the shadow location manager and checks the satellite bar charts, their labels and colours,
 * constellation switching, and the fix flag.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import chart.ChartPoint;
import chart.ChartSeries;

import com.cyratia.share.chart.ChartView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Issues 6, 26: the line charts fed by a recording, chart zoom and altitude source, the satellite bars.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends AppRun {

    // a sensor's report ("hrt 120" from a heart-rate belt), as the sensor code broadcasts it
    void sensor(String sensor, String data) {
        // The action and the sensor, status and data extras match what the sensor code broadcasts;
        // setPackage limits delivery to this app.
        Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
        intent.setPackage(app.getPackageName());
        intent.putExtra("sensor", sensor);
        intent.putExtra("status", "data");
        intent.putExtra("data", data);
        app.sendBroadcast(intent);
        // Runs the queue so the report is handled before the next report or fix is sent.
        pump(0);
    }

    static ArrayList<ChartPoint> points(ChartView chart, int series) {
        // Returns the series' own point list by index, so callers see the chart's live data.
        return ((ChartSeries) chart.series.get(series)).points;
    }

    // The window as Android draws it: measure, layout, draw.
    Bitmap window() {
        View root = a.getWindow().getDecorView();
        // Width and height are both exact specs, so the decor view is laid out to the full screen
        // size.
        int w = a.displayWidth, h = app.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The class runs in native graphics mode, so the canvas really rasterises the views into
        // the bitmap.
        root.draw(new Canvas(b));
        return b;
    }

    // The columns of the window, within the chart, that show the colour of a series with points.
    static int lineColumns(ChartView chart, Bitmap b) {
        // Window coordinates of the chart's top-left corner; columns left of 0 or past the
        // bitmap's right edge are skipped.
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        int n = 0;
        for (int x = Math.max(0, at[0]); x < Math.min(b.getWidth(), at[0] + chart.getWidth()); x++)
            column: for (int y = at[1]; y < at[1] + chart.getHeight(); y++)
                for (ChartSeries s : chart.series) {
                    int p = b.getPixel(x, y), c = s.color;
                    // A pixel counts when its summed red, green and blue distance to the series
                    // colour is under 90, which lets anti-aliased edges through; a pixel off by 30
                    // in each channel sums to 90 and does not count. Empty series are skipped so
                    // their colour cannot match.
                    if (!s.points.isEmpty() && Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 90) {
                        n++;
                        // One match is enough for a column, so the labelled break leaves the y
                        // loop and moves on to the next x.
                        break column;
                    }
                }
        return n;
    }

    @Test
    public void recordingFillsChartsZoomAndAltitudeSource() {
        start();
        a.rightButton.performClick();
        // The recording starts before any data arrives, so every report below belongs to it.
        pump(0);
        for (int i = 0; i < 8; i++) {
            // Five units pass between rounds, with no pause before the first, so the eight fixes
            // are spread over time.
            if (i > 0) pump(5);
            sensor("bt_hrate", "hrt " + (120 + i));
            sensor("bt_power", "pwr " + (200 + i));
            // Each fix is 0.00045 degrees further north and 3 m higher; at i = 7 the altitude is
            // 400 + 21 = 421, as asserted below.
            Location l = location(47.0 + i * 0.00045, 8.0, 400 + i * 3);
            l.setSpeed(4f);
            fix(l);
        }
        assertEquals(8, points(a.altitudeChart, 0).size());
        assertEquals(421.0, points(a.altitudeChart, 0).get(7).y, 0.01);
        assertEquals(8, points(a.speedChart, 0).size());
        assertTrue(points(a.speedChart, 0).get(7).y > 0);
        // Heart rate and power hold seven points for eight reports, one fewer than altitude and
        // speed; the last point, index 6, is the final report, 120 + 7 = 127.
        assertEquals(7, points(a.heartRateChart, 0).size());
        assertEquals(127.0, points(a.heartRateChart, 0).get(6).y, 0.01);
        // The second heart-rate series is only required to lie above 120.
        assertTrue(points(a.heartRateChart, 1).get(6).y > 120);
        assertEquals(7, points(a.powerChart, 0).size());
        assertEquals(207.0, points(a.powerChart, 0).get(6).y, 0.01);
        String[] titles = {"Altitude  (all)", "Heart Rate", "Power", "Speed"};
        // Pages 5 to 8 show the four charts in title order; the last one, speed, is left as the
        // current chartView.
        for (int p = 5; p <= 8; p++) {
            page(p);
            assertEquals(titles[p - 5], a.chartTitle.getText().toString());
            // the window as drawn shows the line across the chart's width
            assertTrue(lineColumns(a.chartView, window()) > 0.9 * a.chartView.getLayoutParams().width);
        }
        assertSame(a.speedChart, a.chartView);

        // zoom in doubles the width and frees the swipes for the chart, zoom out undoes it
        page(6);
        int width = a.heartRateChart.getLayoutParams().width;
        assertTrue(width < a.displayWidth);
        // The zoom buttons are found by numeric id; this one doubles the layout width, unlocks the
        // pager and enables the chart's scroll view.
        a.heartRatePanel.findViewById(2131099754).performClick();
        assertEquals(2 * width, a.heartRateChart.getLayoutParams().width);
        assertFalse(a.viewPager.locked);
        assertTrue(a.chartScroll.isEnabled());
        // Drawing the window applies the new layout params, so getWidth matches them only after
        // this.
        Bitmap b = window();
        assertEquals(2 * width, a.heartRateChart.getWidth());
        assertTrue(lineColumns(a.heartRateChart, b) > 0.9 * width);
        // The other id undoes the zoom: the width, the locked pager and the disabled scroll all
        // return.
        a.heartRatePanel.findViewById(2131099755).performClick();
        assertEquals(width, a.heartRateChart.getLayoutParams().width);
        assertTrue(a.viewPager.locked);
        assertFalse(a.chartScroll.isEnabled());
        // Drawn again only so that the restored width is laid out.
        window();
        assertEquals(width, a.heartRateChart.getWidth());

        page(5);
        String shown = "";
        // The source button steps through gps, srtm3 and baro, then back to all, so four presses
        // make one full cycle.
        for (int i = 0; i < 4; i++) {
            a.altitudePanel.findViewById(2131099761).performClick();
            shown += a.chartTitle.getText() + "|";
        }
        assertEquals("Altitude  (gps)|Altitude  (srtm3)|Altitude  (baro)|Altitude  (all)|", shown);
        // A fifth press starts the cycle again at gps; then only series 0 is visible, with the
        // fill colour asserted below.
        a.altitudePanel.findViewById(2131099761).performClick();
        assertTrue(((ChartSeries) a.altitudeChart.series.get(0)).visible);
        assertFalse(((ChartSeries) a.altitudeChart.series.get(1)).visible);
        assertEquals(-2130706433, ((ChartSeries) a.altitudeChart.series.get(0)).fillColor);

        // a second recording's power chart holds its own points only
        click(a.rightButton);
        click(a.leftButton);
        clickDialogOk();
        click(a.rightButton);
        for (int i = 0; i < 3; i++) {
            pump(5);
            sensor("bt_power", "pwr 150");
            fix(47.01 + i * 0.00045, 8.0, 400);
        }
        assertFalse(points(a.powerChart, 0).isEmpty());
        // Every power point must be 150, so none of the first recording's 200 to 207 values may be
        // left.
        for (ChartPoint point : points(a.powerChart, 0)) assertEquals(150.0, point.y, 0.01);
    }

    void gnss(int[] gps, int[] galileo, int used, float cn0) {
        // GPS satellites get a signal of cn0 plus their index, except index 1, which gets 0, and
        // only the first used ones count as used in the fix; all Galileo satellites get cn0, and
        // the first two are used.
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < gps.length; i++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, gps[i], i == 1 ? 0f : cn0 + i, 45, 90, true, true, i < used, false, 0, false, 0);
        for (int i = 0; i < galileo.length; i++)
            b.addSatellite(GnssStatus.CONSTELLATION_GALILEO, galileo[i], cn0, 45, 90, true, true, i < 2, false, 0, false, 0);
        // The shadow location manager hands the built status to the registered GNSS callbacks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(b.build());
        pump(0);
    }

    @Test
    public void satelliteBars() {
        start();
        // Six GPS satellites, four of them used, and four Galileo satellites, two of them used,
        // give 6 used of 10 in the status text.
        gnss(new int[] {17, 3, 22, 9, 30, 12}, new int[] {11, 4, 33, 7}, 4, 20f);
        assertTrue(a.gpsFix);
        assertTrue(a.statusText.getText().toString(), a.statusText.getText().toString().contains(" 6 / 10"));
        page(4);
        assertEquals("GPS", a.leftBarTitle.getText().toString());
        assertEquals("4 / 6", a.leftBarValue.getText().toString());
        // Labels are the satellite numbers in ascending order, padded with empty labels to 14
        // columns: 6 numbers and 8 blanks.
        assertEquals(Arrays.asList("3", "9", "12", "17", "22", "30", "", "", "", "", "", "", "", ""), a.leftBarChart.labels);
        // Galileo is there, so the right chart shows it
        assertEquals("Galileo", a.rightBarTitle.getText().toString());
        assertEquals("2 / 4", a.rightBarValue.getText().toString());
        assertEquals(Arrays.asList("4", "7", "11", "33"), a.rightBarChart.labels.subList(0, 4));
        // no signal is red, a satellite not used in the fix grey
        assertEquals(Color.RED, points(a.leftBarChart, 0).get(0).style);
        assertEquals(Color.rgb(150, 150, 150), points(a.leftBarChart, 0).get(5).style);
        window();
        // a tap on the right chart: the next constellation (SBAS, none here)
        a.rightBarChart.performClick();
        assertEquals("SBAS", a.rightBarTitle.getText().toString());
        assertEquals("0 / 0", a.rightBarValue.getText().toString());
        // From SBAS, four more taps come back to Galileo, so the right chart cycles through five
        // states.
        for (int i = 0; i < 4; i++) a.rightBarChart.performClick();
        assertEquals("Galileo", a.rightBarTitle.getText().toString());

        // more than 14 satellites widen the chart; fewer than 3 used is no fix
        int[] many = new int[16];
        // Satellite numbers run from 32 down to 2 in steps of 2; sorted, the first label is 2, and
        // 16 labels are more than the 14 columns.
        for (int i = 0; i < many.length; i++) many[i] = 32 - 2 * i;
        gnss(many, new int[0], 2, 30f);
        // Only two satellites are used, so the fix flag is cleared.
        assertFalse(a.gpsFix);
        assertEquals(16, a.leftBarChart.labels.size());
        assertEquals("2", a.leftBarChart.labels.get(0));
        assertEquals("2 / 16", a.leftBarValue.getText().toString());
    }
}
