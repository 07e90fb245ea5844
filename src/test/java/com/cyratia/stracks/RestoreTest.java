package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    // The app's progress dialog (R.layout.progress), if one was shown.
    static Dialog progressDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.progressMessage) != null) return d;
        return null;
    }

    @Test
    public void interruptedRecordingGoesOn() throws Exception {
        RecordingTest r = new RecordingTest();
        r.start();
        r.click(r.a.rightButton);
        for (int i = 0; i < 10; i++) {
            if (i > 0) r.pass(2);
            r.fix(47.0 + i * 0.00045, 8.0, 400 + i);
            if (i == 4) r.click(r.a.leftButton);
        }
        sTracksActivity old = r.a;
        String name = old.fullTrackName;
        double distance = old.trackDistance;
        long moving = old.movingTime;
        assertEquals(10, old.trackPointCount);
        assertEquals(1, old.lapCount);
        File files = r.app.getFilesDir();
        File resume = new File(files, "gps/current_track.gps");
        // A course was loaded for this recording.
        Files.write(new File(files, "current_course.trk").toPath(), Arrays.asList("T course", "P 0 1000 8.0 47.0 400.0 5.0 0.0 0.0 0.0 0 0 0 0",
                "P 0 2000 8.0 47.01 420.0 5.0 0.0 1112.0 20.0 0 0 0 0", "S begin=1 end=2 moving=600 distance=1112.0 ascent=20.0 msg=x"));

        // The process dies: activity (Android drops its receiver) and service; the resume file stays.
        r.controller.pause().stop().destroy();
        r.app.unregisterReceiver(old.updateReceiver);
        r.service.destroy();
        r.service = null;
        assertTrue(resume.exists());

        r.start();
        sTracksActivity a = r.a;
        assertNotSame(old, a);
        assertTrue(new String(Files.readAllBytes(new File(files, "log/logfile.txt").toPath())).contains("status: Restart Service"));
        for (int i = 0; i < 500 && (a.loadingTrack || progressDialog() == null || progressDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(a.loadingTrack);
        assertNotNull("progress dialog shown", progressDialog());
        assertFalse("progress dialog closed", progressDialog().isShowing());
        assertEquals(name, a.fullTrackName);
        assertEquals(distance, a.trackDistance, 0.05);
        assertEquals(moving, a.movingTime);
        assertEquals(10, a.trackPointCount);
        assertEquals(1, a.lapCount);
        assertEquals("LAP|STOP", r.buttons());
        assertEquals(1112.0, a.courseDistance, 0.01);
        assertEquals(2, a.trackOverlay.coursePoints.size());
        assertEquals(10, a.trackOverlay.trackPoints.size());

        // Live again: new fixes extend the same track file.
        for (int i = 10; i < 13; i++) {
            r.pass(2);
            r.fix(47.0 + i * 0.00045, 8.0, 410);
        }
        assertTrue(a.trackPointCount > 10);
        assertTrue(a.trackDistance > distance + 50);
        r.click(a.rightButton);
        r.click(a.leftButton);
        r.clickDialogOk();
        assertEquals("EXIT|START", r.buttons());
        assertFalse(resume.exists());
        assertArrayEquals(new String[] {name + ".trk"}, new File(files, "Tracks").list((d, n) -> n.endsWith(".trk")));
        File trk = new File(files, "Tracks/" + name + ".trk");
        assertEquals(a.trackPointCount, r.lines(trk, "P 0 ").size());
        assertEquals(1, r.lines(trk, "M L").size());
        assertEquals(1, r.lines(trk, "S ").size());
        String s = r.lines(trk, "S ").get(0);
        assertTrue(s, s.contains(String.format(java.util.Locale.US, " points=%d laps=1 distance=%.1f ", r.lines(trk, "P ").size(), a.trackDistance)));
    }

    @Test
    public void staleCourseWithoutResumeFileIsDropped() throws Exception {
        RecordingTest r = new RecordingTest();
        File course = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "current_course.trk");
        Files.write(course.toPath(), Arrays.asList("T course", "P 0 1000 8.0 47.0 400.0 5.0 0.0 0.0 0.0 0 0 0 0"));
        r.start();
        assertFalse(course.exists());
        assertFalse(r.a.loadingTrack);
        assertFalse(r.a.trackActive);
        assertNull(progressDialog());
        assertEquals("EXIT|START", r.buttons());
    }
}
