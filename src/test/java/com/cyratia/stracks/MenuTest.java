/*
 * Checks the main menu popup and each of its items, the title-bar shortcuts, the developer tools
 * menu, and how Exit behaves when idle and while recording. Helpers pick a menu item by its label
 * and report what happened: the class name of the activity it started, or else the titles and
 * texts of the dialogs it opened. dialogs dismisses every dialog it reads, so each check sees only
 * dialogs opened since the last one. Activities started by the menu, such as the file viewer and
 * explorer, are built from their intents to check what they show.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.service.DataService;
import com.cyratia.service.GpsService;
import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.activity.FileViewerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Issue 10: the main menu and its jobs, the title bar, App Info, App Folder and Exit.
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppRun {

    void start() {
        launch();
        // Drains the activities started during launch, so select sees only the one the chosen menu
        // item starts.
        while (shadowOf(app).getNextStartedActivity() != null) {}
    }

    // the titles of the dialogs an activity shows; they are closed
    static String dialogs(Activity act) {
        String titles = "";
        for (Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof ThemedDialogFragment) {
                ThemedDialogFragment d = (ThemedDialogFragment) f;
                // Uses the dialog window's decor view when the fragment has a dialog, and
                // otherwise the fragment's own view.
                titles += "[" + d.title + "]" + texts(d.getDialog() != null ? d.getDialog().getWindow().getDecorView() : d.getView());
                ((ThemedDialogFragment) f).dismiss();
            }
        idle();
        return titles;
    }

    /**
     * Depth-first walk: a TextView gives its text in angle brackets, a ViewGroup joins its
     * children's results, and any other view gives "".
     */
    static String texts(View v) {
        if (v instanceof TextView) return "<" + ((TextView) v).getText() + ">";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    String select(String label) {
        // Looks up the item's position by label and passes the id stored at that position, so the
        // order of labels and ids must match.
        int pos = a.mainMenu.labels.indexOf(label);
        a.mainMenu.onItemSelected(null, pos, (Integer) a.mainMenu.ids.get(pos));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Gives the started activity's class name, or else the dialog titles; when neither happens
        // the result is "".
        return started != null ? started.getComponent().getClassName() : dialogs(a);
    }

    @Test
    public void menuItemsStartTheirJobs() throws Exception {
        start();
        a.menuButton.performClick();
        idle();
        assertTrue(a.mainMenu.popup.isShowing());
        assertSame(a.menuButton, a.mainMenu.popup.getAnchorView());
        assertEquals(Arrays.asList("Help", "Courses", "Waypoints", "Tracks", "ANT +", "Bluetooth", "Settings", "Home",
                "Accounts", "App Folder", "App Info", "Exit"), a.mainMenu.labels);
        assertFalse(a.mainMenu.icons.contains(0));
        assertNotNull(((TextView) a.mainMenu.adapter.getView(4, null, null)).getCompoundDrawables()[0]);
        // 12 items of 45.7 dp don't fit a 470 dp display: the menu gets 440 dp
        assertEquals(a.mainMenu.dpToPx(440), a.mainMenu.popup.getHeight());

        assertEquals("com.cyratia.share.activity.WebViewActivity1", select("Help"));
        assertEquals("com.cyratia.activity.TrackListActivity", select("Courses"));
        assertEquals("com.cyratia.activity.WayPointListActivity", select("Waypoints"));
        assertEquals("com.cyratia.activity.TrackListActivity", select("Tracks"));
        assertTrue(select("ANT +").startsWith("[ANT+ Sensors]"));
        assertTrue(select("Bluetooth").startsWith("[Bluetooth Sensors]"));
        assertTrue(select("Settings").startsWith("[Settings]"));
        assertEquals("com.cyratia.activity.WayPointMapActivity", select("Home"));
        assertTrue(select("Accounts").startsWith("[Accounts]"));

        // App Info: the viewer on the release notes
        int pos = a.mainMenu.labels.indexOf("App Info");
        // App Info is chosen with id 17 given directly rather than read from the ids list.
        a.mainMenu.onItemSelected(null, pos, 17);
        Intent intent = shadowOf(app).getNextStartedActivity();
        FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        idle();
        assertEquals(a.releaseNotesFile, viewer.dataFile);
        String notes = new String(Files.readAllBytes(a.releaseNotesFile.toPath()));
        assertTrue(notes.length() > 20);
        // The viewer shows the release notes file word for word, apart from leading and trailing
        // whitespace.
        assertEquals(notes.trim(), viewer.textView.getText().toString().trim());

        // App Folder: the app's files, folders first; a long press shows the details
        pos = a.mainMenu.labels.indexOf("App Folder");
        a.mainMenu.onItemSelected(null, pos, 18);
        intent = shadowOf(app).getNextStartedActivity();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        idle();
        List<String> names = new ArrayList<>();
        for (File f : explorer.files) names.add(f.getName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Tracks", "Courses", "WayPoints", "maps", "log", "Release-Notes.txt")));
        // Folders are listed before files, so WayPoints comes before Release-Notes.txt.
        assertTrue(names.indexOf("WayPoints") < names.indexOf("Release-Notes.txt"));
        int tracks = names.indexOf("Tracks");
        explorer.fileList.getOnItemLongClickListener().onItemLongClick(explorer.fileList, null, tracks, tracks);
        idle();
        // The details dialog for Tracks must report the same number of entries as the folder
        // really has.
        int count = explorer.files.get(tracks).listFiles().length;
        assertTrue(dialogs(explorer).contains("<Folder  (Files: " + count + ")>"));
        int file = names.indexOf("Release-Notes.txt");
        explorer.fileList.getOnItemLongClickListener().onItemLongClick(explorer.fileList, null, file, file);
        idle();
        // No-break spaces in the details are turned into plain spaces so the plain-text check can
        // match.
        String details = dialogs(explorer).replace('\u00A0', ' ');
        // The size is formatted with grouping separators in the default locale, which is how the
        // dialog must show it.
        assertTrue(details, details.contains("type:  Text\nsize:  " + String.format("%,d", a.releaseNotesFile.length()) + "  bytes"));

        // Exit while idle: the service is stopped and the activity finishes
        assertEquals("", select("Exit"));
        assertTrue(a.isFinishing());
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void exitWhileRecordingAsksAndFinishesTheTrack() {
        start();
        // Starts recording; dialogs(a) then closes any note that the start put up, so dialog()
        // later finds only the finish question.
        a.rightButton.performClick();
        idle();
        dialogs(a);
        assertTrue(a.trackActive);
        int pos = a.mainMenu.labels.indexOf("Exit");
        // Exit is chosen with id 6 given directly.
        a.mainMenu.onItemSelected(null, pos, 6);
        idle();
        ThemedDialogFragment ask = dialog();
        assertEquals(a.finishTitle, ask.title);
        assertFalse(a.isFinishing());
        // Cancel: still recording
        ask.positiveButton.performClick();
        idle();
        assertTrue(a.trackActive);
        assertFalse(a.isFinishing());
        a.mainMenu.onItemSelected(null, pos, 6);
        idle();
        dialog().negativeButton.performClick();
        idle();
        assertFalse(a.trackActive);
        // Finishing writes the track into the track folder and removes the resume file before the
        // activity finishes.
        assertEquals(a.trackFolder, a.trackWriter.file.getParentFile());
        assertTrue(a.trackWriter.file.exists());
        assertFalse(a.resumeFile.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")
    public void titleBarAndDeveloperMenu() throws Exception {
        // The static developer flag must be set while launch builds the menu, and is reset in
        // finally so it cannot leak into other tests.
        sTracksRoot.developerMode = true;
        try {
            start();
        } finally {
            sTracksRoot.developerMode = false;
        }
        // a tall display takes all 13 items
        assertEquals("Developer", a.mainMenu.labels.get(12));
        // On the 900 dp tall display all 13 items fit, so the popup keeps WRAP_CONTENT instead of
        // a capped height.
        assertEquals(ListPopupWindow.WRAP_CONTENT, a.mainMenu.height);
        assertEquals("sTracks", a.titleText.getText().toString());
        // Tapping the title opens Accounts, a long press opens the release notes viewer, and a
        // long press on the menu button opens Settings.
        a.titleText.performClick();
        idle();
        assertTrue(dialogs(a).startsWith("[Accounts]"));
        a.titleText.performLongClick();
        assertEquals(a.releaseNotesFile.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("file_name"));
        a.menuButton.performLongClick();
        idle();
        assertTrue(dialogs(a).startsWith("[Settings]"));

        // Developer: the tools menu; the GPS player replays the newest track through GpsService
        a.mainMenu.onItemSelected(null, 12, 8);
        idle();
        assertTrue(a.mainMenu.popup == null || !a.mainMenu.popup.isShowing());
        File newest = new File(a.trackFolder, "ride.trk");
        // A minimal track file, so the player has a track in the folder to pick up.
        Files.write(newest.toPath(), "0 1\n".getBytes());
        new support.MenuBuilder(a, a, 3).onItemSelected(null, 1, 2);
        Intent play = shadowOf(app).getNextStartedService();
        // Skips other services started along the way until the GpsService start is found.
        while (play != null && !GpsService.class.getName().equals(play.getComponent().getClassName()))
            play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getStringExtra("cmd"));
        assertEquals(newest.getPath(), play.getStringExtra("file"));
    }
}
