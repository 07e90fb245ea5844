/*
 * Checks a first launch on a fresh install, using the inherited launch(). Afterwards the files
 * directory must hold the app's working folders and a start-up log naming the app. The main screen
 * must show its EXIT and START buttons, a status line with the GPS text, nine visible areas and a
 * pager adapter. The menu button must open the main menu, and a connect command must have gone to
 * DataService.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyratia.service.DataService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void newInstallStartsWithMainScreen() throws Exception {
        launch();

        File files = app.getFilesDir();
        // Each folder name is the assertion message, so a failure names the directory that is
        // missing.
        for (String folder : new String[] {"Tracks", "Courses", "WayPoints", "maps", "log", "gps", "srtm3"})
            assertTrue(folder, new File(files, folder).isDirectory());
        String log = read(new File(files, "log/logfile.txt"));
        System.out.println("--- start-up log ---\n" + log);
        assertTrue(log.contains("sTracks"));

        System.out.println("title: " + a.titleText.getText());
        System.out.println("buttons: " + a.leftButton.getText() + " | " + a.centerButton.getText() + " | " + a.rightButton.getText());
        System.out.println("status: " + a.statusText.getText());
        assertTrue(a.leftButton.getText().toString().startsWith("EXIT"));
        assertTrue(a.rightButton.getText().toString().startsWith("START"));
        assertTrue(a.statusText.getText().toString().contains(a.gpsText));
        assertEquals(9, a.visibleAreaCount());
        assertNotNull(a.viewPager.getAdapter());

        a.menuButton.performClick();
        assertTrue(a.mainMenu.popup.isShowing());
        System.out.println("menu: " + a.mainMenu.labels);

        // The loop drains every queued service intent until getNextStartedService returns null.
        // The result is OR-ed, so the connect intent may sit anywhere in the queue, and other
        // services started alongside it don't fail the test.
        boolean connect = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            connect |= DataService.class.getName().equals(service.getComponent().getClassName())
                    && "connect".equals(service.getStringExtra("cmd"));
        assertTrue(connect);
    }
}
