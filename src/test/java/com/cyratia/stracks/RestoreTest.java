/*
 * Checks that a recording survives the death of its process. The first test records ten fixes with
 * a lap, writes a course file, tears down the screen and the service, then launches again and
 * waits until the track has been reloaded from the resume file before it checks totals, course,
 * overlays and the final .trk. The second test shows that a course file with no resume file beside
 * it is deleted at launch. progressDialog finds the app's progress dialog among all shown dialogs
 * by its message view, so the wait loop and the checks can tell whether loading ran and ended.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends AppRun {

    // The app's progress dialog (R.layout.progress), if one was shown.
    static Dialog progressDialog() {
        // Returns the first dialog with a progressMessage view, or null if none was shown; closed
        // dialogs stay in this list, so isShowing is checked separately.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.progressMessage) != null) return d;
        return null;
    }

    @Test
    public void interruptedRecordingGoesOn() throws Exception {
        start("server_host", "127.0.0.1", "developer_host", "127.0.0.1");
        click(a.rightButton);
        for (int i = 0; i < 10; i++) {
            if (i > 0) pass(2);
            // Ten fixes about 50 m and 2 s apart at altitudes 400 to 409; LAP after the fifth.
            fix(47.0 + i * 0.00045, 8.0, 400 + i);
            if (i == 4) click(a.leftButton);
        }
        // Snapshot of the live state, which the restore must reproduce exactly.
        sTracksActivity old = a;
        String name = old.fullTrackName;
        double distance = old.trackDistance;
        long moving = old.movingTime;
        assertEquals(10, old.trackPointCount);
        assertEquals(1, old.lapCount);
        File files = app.getFilesDir();
        File resume = new File(files, "gps/current_track.gps");
        // A course was loaded for this recording.
        Files.write(new File(files, "current_course.trk").toPath(), Arrays.asList("T course", "P 0 1000 8.0 47.0 400.0 5.0 0.0 0.0 0.0 0 0 0 0",
                "P 0 2000 8.0 47.01 420.0 5.0 0.0 1112.0 20.0 0 0 0 0", "S begin=1 end=2 moving=600 distance=1112.0 ascent=20.0 msg=x"));

        // The process dies: activity (Android drops its receiver) and service; the resume file stays.
        controller.pause().stop().destroy();
        // Unregistering the old receiver keeps it from answering broadcasts meant for the new
        // screen.
        app.unregisterReceiver(old.updateReceiver);
        // Clearing the field makes the next start build a fresh service.
        service.destroy();
        service = null;
        assertTrue(resume.exists());

        start("server_host", "127.0.0.1", "developer_host", "127.0.0.1");
        assertNotSame(old, a);
        assertTrue(log(a).contains("status: Restart Service"));
        // Waits at most 500 rounds while loading runs, no progress dialog has appeared yet, or it
        // is still open; the sleep lets real time pass and idleFor runs what reaches the main
        // looper.
        for (int i = 0; i < 500 && (a.loadingTrack || progressDialog() == null || progressDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertFalse(a.loadingTrack);
        assertNotNull("progress dialog shown", progressDialog());
        assertFalse("progress dialog closed", progressDialog().isShowing());
        assertEquals(name, a.fullTrackName);
        assertEquals(distance, a.trackDistance, 0.05);
        assertEquals(moving, a.movingTime);
        assertEquals(10, a.trackPointCount);
        assertEquals(1, a.lapCount);
        assertEquals("LAP|STOP", buttons());
        // From the course file written before: two points and the summary's distance 1112.0.
        assertEquals(1112.0, a.courseDistance, 0.01);
        assertEquals(2, a.trackOverlay.coursePoints.size());
        assertEquals(10, a.trackOverlay.trackPoints.size());

        // Live again: new fixes extend the same track file.
        for (int i = 10; i < 13; i++) {
            // Fixes 10 to 12 continue the same line north, 0.00045 degrees apart.
            pass(2);
            fix(47.0 + i * 0.00045, 8.0, 410);
        }
        assertEquals(13, a.trackPointCount);
        Location first = location(47.0, 8.0, 0), last = location(47.0 + 12 * 0.00045, 8.0, 0);
        // Distance equals the straight line from the first of thirteen points, so restored and new
        // steps add up.
        assertEquals(first.distanceTo(last), a.trackDistance, 0.5);
        click(a.rightButton);
        click(a.leftButton);
        clickDialogOk();
        assertEquals("EXIT|START", buttons());
        assertFalse(resume.exists());
        // Exactly one .trk file: the resumed recording kept writing under its original name.
        assertArrayEquals(new String[] {name + ".trk"}, new File(files, "Tracks").list((d, n) -> n.endsWith(".trk")));
        File trk = new File(files, "Tracks/" + name + ".trk");
        assertEquals(a.trackPointCount, lines(trk, "P 0 ").size());
        assertEquals(1, lines(trk, "M L").size());
        assertEquals(1, lines(trk, "S ").size());
        String s = lines(trk, "S ").get(0);
        // points= must equal the number of all 'P ' lines, not only those starting 'P 0 '.
        assertTrue(s, s.contains(String.format(java.util.Locale.US, " points=%d laps=1 distance=%.1f ", lines(trk, "P ").size(), a.trackDistance)));
    }

    @Test
    public void staleCourseWithoutResumeFileIsDropped() throws Exception {
        File course = new File(app.getFilesDir(), "current_course.trk");
        Files.write(course.toPath(), Arrays.asList("T course", "P 0 1000 8.0 47.0 400.0 5.0 0.0 0.0 0.0 0 0 0 0"));
        start("server_host", "127.0.0.1", "developer_host", "127.0.0.1");
        // The course is deleted at launch, no loading starts and the screen stays idle.
        assertFalse(course.exists());
        assertFalse(a.loadingTrack);
        assertFalse(a.trackActive);
        assertNull(progressDialog());
        assertEquals("EXIT|START", buttons());
    }
}
