/*
 * Exercises the map page end to end against a local tile server reached through a proxy set up
 * before each test. The tests cover tile download and its on-disk layout under
 * maps/<source>/<zoom>, zoom in and out, following fixes, and the home button. They also cover
 * orientation modes, the pager lock, the source menu, SRTM3 tile fetching by long press,
 * zoom-to-fit over a recorded track, and the retry of a tile the server reports missing. Waiting
 * is done by settle on MapView state such as loadingCount, activeDownloads and animSteps, so the
 * assertions run only after the asynchronous downloads and animations have finished.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapTest extends AppRun {

    @Before
    public void setUp() throws Exception {
        // Every test needs tile requests to go to the local tile server, which records each
        // request and can be told to report tiles as missing.
        proxy();
    }

    int pngs(int z) {
        // Counts the PNG tiles stored for zoom z of the current source; list returns null when the
        // folder does not exist yet, which gives 0.
        String[] names = new File(app.getFilesDir(), "maps/" + a.mapView.tileSourceName + "/" + z).list((d, n) -> n.endsWith(".png"));
        return names == null ? 0 : names.length;
    }

    // a fix, and the second the service takes to pass it on
    void fix(double lat, double lon) {
        // Feeds the fix, then pump(1) lets a second pass so the service can forward it to the
        // activity.
        fix(lat, lon, 300);
        pump(1);
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same time, so a test can hold the finger down between the two
        // calls to make a long press.
        a.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void mapPage() throws Exception {
        new File(app.getFilesDir(), "WayPoints").mkdirs();
        // The Home waypoint is written before start so the activity loads it; the home button
        // later centers on 49.61 / 6.13.
        Files.write(new File(app.getFilesDir(), "WayPoints/Home.wpt").toPath(), "name=Home\nlatitude=49.61\nlongitude=6.13\naltitude=300\n".getBytes());
        start();
        page(3);
        // the map draws, the tiles of the view are fetched into maps/OSM Road/14
        settle(() -> a.mapView.loadingCount == 0 && a.mapView.activeDownloads.get() == 0);
        // The view at zoom 14 needs 15 tiles, each stored as a 256×256 PNG.
        assertEquals(15, pngs(14));
        for (File f : new File(app.getFilesDir(), "maps/OSM Road/14").listFiles((d, n) -> n.endsWith(".png")))
            assertArrayEquals(new int[] {256, 256}, pngSize(f));
        assertEquals("OSM Road  14 ", a.mapView.topLabel);
        a.zoomInButton.performClick();
        // Zooming in fetches a new set of 15 tiles into the zoom-15 folder before the animation
        // and loading are done.
        settle(() -> a.mapView.animSteps == 0 && pngs(15) == 15 && a.mapView.loadingCount == 0);
        assertEquals("OSM Road  15 ", a.mapView.topLabel);
        a.zoomOutButton.performClick();
        settle(() -> a.mapView.animSteps == 0 && a.mapView.loadingCount == 0);
        assertEquals(14, a.mapView.zoomLevel);

        // the map follows the fixes; home stops that until the status text turns it on again
        fix(49.70, 6.20);
        assertEquals(49.70, a.mapView.centerLat, 1e-6);
        // The home button re-centers on the Home waypoint and stops following, so the next fix at
        // 49.71 leaves the center at 49.61.
        a.mapCenterButton.performClick();
        settle(() -> a.mapView.animSteps == 0);
        assertEquals(49.61, a.mapView.centerLat, 1e-6);
        assertEquals(6.13, a.mapView.centerLon, 1e-6);
        fix(49.71, 6.21);
        assertEquals(49.61, a.mapView.centerLat, 1e-6);
        // Tapping the status text turns following back on, and the fix that follows moves the
        // center again.
        a.mapStatusText.performClick();
        fix(49.72, 6.22);
        assertTrue(a.mapView.following);
        assertEquals(49.72, a.mapView.centerLat, 1e-6);

        // orientation north-up -> heading-up -> auto-rotate -> north-up, each with its icon
        int[] icons = {2131034191, 2131034174, 2131034225};
        for (int i = 0; i < 3; i++) {
            a.mapOrientationButton.performClick();
            // Each tap moves the mode to the next of three and wraps from 2 back to 0.
            assertEquals((i + 1) % 3, a.orientationMode);
            assertEquals(icons[i], shadowOf(a.mapOrientationButton.getDrawable()).getCreatedFromResId());
        }
        // After three taps the mode is back at 0, so auto-rotate is off again.
        assertTrue(a.trackOverlay.autoRotate == false);
        boolean locked = a.viewPager.locked;
        // The lock button flips the pager lock each time, so two taps restore the starting value.
        a.mapLockButton.performClick();
        assertEquals(!locked, a.viewPager.locked);
        a.mapLockButton.performClick();
        assertEquals(locked, a.viewPager.locked);

        // the map menu: a satellite source turns the track yellow
        menu(a.mapMenuButton, "GMap Satellite");
        assertEquals("GMap Satellite", a.mapView.tileSourceName);
        assertEquals(0xFFFFFF00, a.trackOverlay.trackColor);
        settle(() -> a.mapView.loadingCount == 0);
        // The satellite source requests tiles with the zoom level in the URL, here z=14.
        assertTrue(tileServer.requests.stream().anyMatch(r -> r.contains("google.com/vt?lyrs=y&hl=de&z=14&")));
        menu(a.mapMenuButton, "OSM Road");
        // Switching back to a road source restores the configured track colour.
        assertEquals(a.mapTrackColor, a.trackOverlay.trackColor);

        // SRTM3 tile mode: a long press fetches the tile under the finger from the data server
        menu(a.mapMenuButton, "SRTM3 Tiles");
        assertEquals("SRTM3 Tiles", a.statusText.getText().toString());
        // Only the down event is sent first; the finger stays down while the loop waits up to 5 s
        // (50 × 100 ms) for the long press to fetch the file.
        touch(android.view.MotionEvent.ACTION_DOWN, a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
        File hgt = new File(app.getFilesDir(), "srtm3/N49E006.hgt.zip");
        for (int i = 0; i < 50 && !hgt.exists(); i++) Thread.sleep(100);
        touch(android.view.MotionEvent.ACTION_UP, a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(hgt));
        assertEquals("N49E006.hgt", zip.getNextEntry().getName());
        // An SRTM3 tile holds 1201 × 1201 samples of 2 bytes each, 2,884,802 bytes.
        assertEquals(1201 * 1201 * 2, zip.readAllBytes().length);
        // the data server (xserver_host, one of sTracksRoot.xserverHosts) is reached through the http proxy
        assertTrue(tileServer.requests.contains(a.xserverHost.substring(7) + "/local/data/SRTM3/all/N49E006.hgt.zip"));
        menu(a.mapMenuButton, "SRTM3 Tiles");
        // Choosing the same menu item again turns tile mode off.
        assertFalse(a.tileMode);

        // zoom fit frames the recorded track
        a.rightButton.performClick();
        pump(0);
        // Five fixes 3 s apart, each 0.00045° north and 0.0003° east of the last (about 50 m north
        // per step), give the track enough points to frame.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(3000);
            pump(3);
            fix(49.72 + i * 0.00045, 6.22 + i * 0.0003);
        }
        assertTrue(a.trackOverlay.trackPoints.size() >= 4);
        // The center is moved far off the track so the zoom-fit result cannot come from the old
        // view.
        a.mapView.setCenter(49.0, 6.0);
        a.zoomFitButton.performClick();
        settle(() -> a.mapView.animSteps == 0);
        android.graphics.Point pt = new android.graphics.Point();
        for (Location l : a.trackOverlay.trackPoints) {
            a.mapView.latLonToPoint(l.getLatitude(), l.getLongitude(), pt);
            // latLonToPoint gives coordinates in the larger drawing buffer; subtracting half the
            // size difference turns them into visible-view coordinates.
            int x = pt.x - (a.mapView.bufferWidth - a.mapView.viewWidth) / 2;
            int y = pt.y - (a.mapView.bufferHeight - a.mapView.viewHeight) / 2;
            assertTrue(x + "," + y, x >= 0 && x < a.mapView.viewWidth && y >= 0 && y < a.mapView.viewHeight);
        }
        assertEquals(17, a.mapView.zoomLevel);
    }

    @Test
    public void missingTileIsPlaceholderAndRetried() throws Exception {
        start();
        app.map.TileProjection p = new app.map.TileProjection();
        p.tileSize = 256;
        p.setZoom(14);
        // Works out which zoom-14 tile holds the map center, in the same "z/x/y" form the tile
        // server sees, so that exactly that tile can be reported missing.
        String gone = "14/" + p.lonToTileX(a.mapView.centerLon) + "/" + p.latToTileY(a.mapView.centerLat);
        tileServer.missing.add(gone);
        page(3);
        // the 404 tile stays a grey placeholder (the one tile counted as loading) and is asked again
        settle(() -> a.mapView.loadingCount == 1 && tileServer.requests.stream().filter(r -> r.endsWith(gone + ".png")).count() >= 2);
        // Only the missing tile lacks a file: 14 of 15 are stored, and the label counts it as
        // still loading.
        assertEquals(14, pngs(14));
        assertEquals("Loading  1 / 15", a.mapView.topLabel);
        assertTrue(a.mapView.pendingTiles >= 1);
        assertFalse(new File(app.getFilesDir(), "maps/OSM Road/" + gone.substring(3) + ".png").exists());
        tileServer.missing.clear();
        // Once the server has the tile again, a retry loads it and the label returns to the source
        // name and zoom.
        settle(() -> a.mapView.loadingCount == 0);
        assertEquals(15, pngs(14));
        assertEquals("OSM Road  14 ", a.mapView.topLabel);
    }
}
