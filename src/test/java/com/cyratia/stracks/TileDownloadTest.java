/*
 * Runs map tile and radar downloads after the inherited proxy() set-up, with Conscrypt turned off.
 * The first test checks that start-up removes a stale tile and an old radar frame. It then goes
 * through the tile dialog's counts, downloads zooms 14 and 15 and checks every tile in the view's
 * box. Last, it turns the radar on, downloads 13 frames and plays them up to the current one. The
 * second test cancels a radar download midway and expects the map back on the current frame with
 * fewer tiles stored. files() counts the entries of a folder under the files directory.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TileDownloadTest extends AppRun {

    @Before
    public void setUp() throws Exception {
        proxy();
    }

    int files(String dir) {
        String[] names = new File(app.getFilesDir(), dir).list();
        // File.list gives null for a missing folder, so that case counts as 0.
        return names == null ? 0 : names.length;
    }

    @Test
    public void tileDialogAndRadarDownload() throws Exception {
        // A 10-byte .thr file in the zoom-14 folder and an empty radar time folder are planted
        // before start. Both must be gone 300 ms after start().
        File stale = new File(app.getFilesDir(), "maps/OSM Road/14/8501.5585.png.0.thr");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[10]);
        File oldFrame = new File(app.getFilesDir(), "maps/Radar/1000000200/6");
        oldFrame.mkdirs();
        start();
        Thread.sleep(300);
        assertFalse(stale.exists());
        // The whole time folder must go, not just its zoom-6 subfolder.
        assertFalse(oldFrame.getParentFile().exists());
        page(3);
        settle(() -> a.mapView.loadingCount == 0);

        // the tile dialog: counts per zoom, the selection sum, zooms 14 and 15 downloaded
        menu(a.mapMenuButton, "Download Tiles");
        support.TileDownloadState state = (support.TileDownloadState) a.progressPopup.job;
        System.out.println(state.checkBoxes[14].getText() + " | " + state.checkBoxes[15].getText() + " | " + state.checkBoxes[0].getText());
        // the view shows a part of the 15 tiles drawn: all of them are cached, none of zoom 15
        assertEquals(" 14:  " + state.tileCounts[14] + " / " + state.tileCounts[14], state.checkBoxes[14].getText().toString());
        assertEquals(" 15:  0 / " + state.tileCounts[15], state.checkBoxes[15].getText().toString());
        state.checkBoxes[14].setChecked(true);
        state.checkBoxes[15].setChecked(true);
        pump(0);
        // countView sums the checked zooms: with both checked it shows tileCounts[14] +
        // tileCounts[15], and with 15 unchecked only tileCounts[14]. Zoom 15 is checked again
        // before OK, so both zooms download.
        assertEquals("Selected Tiles:  " + (state.tileCounts[14] + state.tileCounts[15]), state.countView.getText().toString());
        state.checkBoxes[15].setChecked(false);
        pump(0);
        assertEquals("Selected Tiles:  " + state.tileCounts[14], state.countView.getText().toString());
        state.checkBoxes[15].setChecked(true);
        dialog().positiveButton.performClick();
        pump(0);
        assertTrue(a.progressPopup.isOpen());
        // Polls up to 300 × 100 ms, about 30 s, pumping each round, until the progress popup
        // closes.
        for (int i = 0; i < 300 && a.progressPopup.isOpen(); i++) {
            Thread.sleep(100);
            pump(0);
        }
        System.out.println("popup " + a.progressPopup.messageView.getText() + " " + a.progressPopup.progressBar.getProgress() + "/" + a.progressPopup.progressBar.getMax() + " toasts " + toasts());
        double[] lat = new double[2], lon = new double[2];
        // getTileBounds fills the two latitudes and longitudes of the view's box. A separate
        // TileProjection with the view's tile size turns them into tile ranges for each zoom.
        a.mapView.getTileBounds(lat, lon);
        app.map.TileProjection p = new app.map.TileProjection();
        p.tileSize = a.mapView.projection.tileSize;
        for (int z = 14; z <= 15; z++) {
            p.setZoom(z);
            int n = 0;
            // y runs from the tile of lat[1] up to that of lat[0]. Each tile must be a PNG whose
            // first pngSize value is 256, and the number checked must equal the dialog's count for
            // that zoom.
            for (long x = p.lonToTileX(lon[0]); x <= p.lonToTileX(lon[1]); x++)
                for (long y = p.latToTileY(lat[1]); y <= p.latToTileY(lat[0]); y++, n++)
                    assertEquals(256, pngSize(new File(app.getFilesDir(), "maps/OSM Road/" + z + "/" + x + "." + y + ".png"))[0]);
            assertEquals(state.tileCounts[z], n);
        }
        assertTrue(toasts().contains("Tile download finished."));

        // radar on: its time label and tiles over the map
        a.mapWeatherButton.performClick();
        pump(0);
        settle(() -> a.mapView.loadingCount == 0);
        String now = a.mapView.radarTimeLabel;
        assertEquals("Radar  " + now, a.mapView.topLabel);
        assertEquals(6, a.mapView.zoomLevel);
        // Turning the radar on moves the map to zoom 6. The current timestamp's folder then holds
        // the 15 tiles of the view.
        assertEquals(15, files("maps/Radar/" + a.mapView.radarTimestamp + "/6"));

        // the radar download: 13 frames into maps/Radar/<time>/6, then played up to now
        a.mapInfoText.performClick();
        // progress keeps the highest value seen while a ProgressDialogView shows. After 20 rounds,
        // about 2 s, the loop stops on the first round without one, so a dialog that is slow to
        // appear is still waited for.
        int progress = 0, max = 0;
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            pump(0);
            if (dialog() instanceof app.dialog.ProgressDialogView) {
                progress = Math.max(progress, ((app.dialog.ProgressDialogView) dialog()).progress);
                max = ((app.dialog.ProgressDialogView) dialog()).progressBar.getMax();
            }
            else if (i > 20) break;
        }
        String[] frames = new File(app.getFilesDir(), "maps/Radar").list();
        System.out.println("progress " + progress + " frames " + frames.length + " toasts " + toasts() + " top " + a.mapView.topLabel);
        assertEquals(13, frames.length);
        for (String f : frames) assertEquals(15, files("maps/Radar/" + f + "/6"));
        // 13 frames × 15 tiles gives 195 progress steps, which must also be the bar's maximum.
        assertEquals(13 * 15, progress);
        assertEquals(progress, max);
        // Playback starts at a frame in the past. The 13 pump and draw rounds step the offset up
        // to 0, the current frame, with the label back at its time.
        assertTrue(a.mapView.radarOffsetSteps < 0);
        for (int i = 0; i < 13; i++) {
            pump(1);
            draw();
        }
        assertEquals(0, a.mapView.radarOffsetSteps);
        assertEquals("Radar  " + now, a.mapView.topLabel);
    }

    @Test
    public void cancelledRadarDownloadStops() throws Exception {
        start();
        page(3);
        // a first dialog (the tile dialog, closed again) so the next one opens in time
        menu(a.mapMenuButton, "Download Tiles");
        dialog().negativeButton.performClick();
        a.mapWeatherButton.performClick();
        String now = "Radar  " + a.mapView.radarTimeLabel;
        // The current frame's time is saved before the download moves the radar back.
        long time = a.mapView.radarTimestamp;
        a.mapInfoText.performClick();
        // the first frame, two hours back, drawn while the download runs
        settle(() -> dialog() instanceof app.dialog.ProgressDialogView && dialog().isShowing() && a.mapView.loadingCount == 0);
        // The dialog is cancelled as a back press would, and the toast is awaited for up to 40 ×
        // 100 ms.
        dialog().getDialog().cancel();
        for (int i = 0; i < 40 && !toasts().contains("Download canceled."); i++) {
            Thread.sleep(100);
            pump(0);
        }
        assertTrue(toasts().toString(), toasts().contains("Download canceled."));
        assertEquals(0, a.mapView.radarOffsetSteps);
        String[] frames = new File(app.getFilesDir(), "maps/Radar").list();
        int tiles = 0;
        for (String f : frames == null ? new String[0] : frames) tiles += files("maps/Radar/" + f + "/6");
        System.out.println("cancelled after " + tiles + " tiles");
        // the radar is back at the current frame: its time, and its 15 tiles in the last drawing
        settle(() -> a.mapView.loadingCount == 0);
        assertEquals(now, a.mapView.topLabel);
        String drawn = org.robolectric.Shadows.shadowOf(a.mapView.mapBitmap).getDescription();
        // The bitmap's description logs every drawing. Keeping only the text from its last "draw
        // color" leaves the latest one.
        drawn = drawn.substring(drawn.lastIndexOf("draw color"));
        // Split length minus one counts the current frame's tile paths in that drawing, and all 15
        // must be there.
        assertEquals(15, drawn.split("/Radar/" + time + "/6/").length - 1);
        // Fewer than 195 tiles on disk shows the download stopped when cancelled.
        assertTrue(tiles < 13 * 15);
    }
}
