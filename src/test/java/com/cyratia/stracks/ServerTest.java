/*
 * Runs the account, upload and log jobs against a local server, appServer, whose stored files,
 * mails and logs sit in per-user folders under root. The first test covers a crash report sent at
 * launch, logins, and two recordings finished with the upload box checked, whose upload activity
 * then sends the track file. The second covers the mailed new password, Send Password with no,
 * unknown and known addresses, and every job reporting the server unreachable once appServer is
 * closed. login and accountButton open the Accounts dialog through the title and then settle, so
 * each request is done before the checks.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.dialog.DialogBuilder;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.service.DataService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

// Issue 14: the app's server (stubs/standin/AppServer on 127.0.0.1:9667) for accounts, track
// upload, crash report and log upload.
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppRun {

    /**
     * Server-side folder; each user's files, mail.txt and log folder are read from below it.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        // account runs before each test and returns the server folder.
        root = account();
    }

    @Test
    public void crashReportLoginTrackAndLogsReachTheServer() throws Exception {
        File crash = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(crash.toPath(), "java.lang.IllegalStateException: at DataService.onTick\n".getBytes());
        sTracksActivity a = launchSettled();
        // Launch uploads the waiting report into the user's server log folder and moves the local
        // file into the app's log folder.
        assertEquals("java.lang.IllegalStateException: at DataService.onTick\n", read(new File(root, "anna/log/crash_report.txt")));
        assertFalse(crash.exists());
        assertTrue(new File(app.getFilesDir(), "log/crash_report.txt").exists());

        login(a, "anna", "wrong");
        // A wrong password is reported in the log; the right one puts the user name into the title
        // after two spaces.
        assertTrue(log(a).contains("status: Wrong password for 'anna'"));
        login(a, "anna", "secret");
        assertTrue(log(a).contains("status: 'anna'  logged in."));
        assertEquals("sTracks  anna", a.titleText.getText().toString());

        // Issue 30: two tracks of 12 fixes 55 m apart, stopped and finished with the sTracks box
        // checked, in one minute; the first gets an e-mail whose local part the second's dialog
        // then offers as user name, without a password: anna stays the account
        String[] names = new String[2];
        for (int t = 0; t < 2; t++) {
            pump(0);
            a.rightButton.performClick();
            pump(0);
            // Twelve fixes 0.0005 degrees of latitude, about 55 m, apart, pumped between.
            for (int i = 0; i < 12; i++) {
                fix(48.1 + i * 0.0005, 11.5, 520 + i);
                pump(2);
            }
            assertEquals(12, a.trackPointCount);
            a.rightButton.performClick();
            idle();
            a.leftButton.performClick();
            idle();
            DialogBuilder finish = shown(a, a.finishTitle);
            // Ticks the upload box and fills the e-mail field, both found by numeric view ids.
            finish.findCheckBox(2131100110).setChecked(true);
            ((EditText) finish.contentLayout.findViewById(2131099807)).setText("k.moser@example.org");
            // The user-name field is empty the first time and offers the part before @ of the last
            // e-mail the second time.
            assertEquals(t == 0 ? "" : "k.moser", ((EditText) finish.contentLayout.findViewById(2131099901)).getText().toString());
            finish.negativeButton.performClick();
            names[t] = a.fullTrackName;
            // while the logs go up, the title shows the progress and the status the upload
            assertEquals(View.VISIBLE, a.titleProgress.getVisibility());
            // Before settle the upload is still running: progress shown and 'Uploading' plus the
            // name; after settle both return to rest and the account stays unchanged.
            assertEquals("Uploading  " + a.trackName, a.statusText.getText().toString());
            settle();
            assertEquals(View.GONE, a.titleProgress.getVisibility());
            assertEquals(a.trackName + "   finished", a.statusText.getText().toString());
            assertEquals("sTracks  anna", a.titleText.getText().toString());
            assertEquals("anna", prefs().getString("user", ""));

            // Finish starts an upload activity with mask 1 and the track path; running
            // TrackListActivity with that intent must put the file byte-for-byte in the user's
            // server folder.
            Intent upload = shadowOf(app).getNextStartedActivity();
            assertEquals(1, upload.getIntExtra("extra_upload_mask", 0));
            File track = new File(upload.getStringExtra("extra_file_path"));
            TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, upload).setup().get();
            settle();
            assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(new File(root, "anna/" + track.getName()).toPath()));
            assertEquals("Uploaded: " + track.getName(), shown(list, "sTracks").message);
        }
        for (String name : names) {
            // Each track's log is uploaded under its full name.
            String logs = read(new File(root, "anna/log/" + name + ".log"));
            assertTrue(logs.contains("ACTIVITY START finished"));
            assertTrue(logs.contains("gps: requested"));
        }
        // Two tracks in one minute still get different names.
        assertFalse(names[0].equals(names[1]));
    }

    @Test
    public void passwordsAndAFailingServer() throws Exception {
        sTracksActivity a = launchSettled();
        // New Password: the server mails a new one, which then logs in
        accountButton(a, 0);
        assertTrue(log(a).contains("status: " + a.newPasswordText));
        String mail = read(new File(root, "anna/mail.txt"));
        String password = mail.substring(mail.indexOf("New password: ") + 14).trim();
        assertFalse(password.equals("secret"));
        // The old password no longer logs in.
        login(a, "anna", "secret");
        assertTrue(log(a).contains("status: Wrong password for 'anna'"));
        login(a, "anna", password);
        assertTrue(log(a).contains("status: 'anna'  logged in."));

        // Send Password: no address, an unknown address, the account's address (OK mails anew)
        accountButton(a, 1);
        // Send Password with the e-mail field empty only logs emailMissingText.
        assertTrue(log(a).contains("status: " + a.emailMissingText));
        a.accountEmailEdit.setText("bob@example.org");
        accountButton(a, 1);
        // An unknown address shows no dialog.
        assertNull(shown(a, "sTracks"));
        a.accountEmailEdit.setText("Anna@Example.org");
        accountButton(a, 1);
        DialogBuilder sent = shown(a, "sTracks");
        // The account's address, typed in other case, is matched and shown in lower case.
        assertTrue(sent.message.toString().contains("\n\nanna@example.org\n"));
        sent.positiveButton.performClick();
        settle();
        // OK mails a second new password; split yields one more piece than the phrase's
        // occurrences while text follows the last one.
        assertEquals(2, read(new File(root, "anna/mail.txt")).split("New password").length - 1);

        // the server stopped: each job says so
        appServer.close();
        login(a, "anna", password);
        // With the server closed, login reports it unreachable.
        assertTrue(log(a), log(a).contains("status: Server not reachable: 127.0.0.1:9667"));
        // Piece count before the next job; a larger count afterwards shows that job logged its own
        // failure.
        int n = log(a).split("Server not reachable").length;
        accountButton(a, 0);
        assertTrue(log(a), log(a).split("Server not reachable").length > n);
        // The upload activity alone, for a file that doesn't exist, shows the unreachable message
        // in an Error dialog.
        Intent intent = new Intent(app, TrackListActivity.class).putExtra("extra_server_host", "127.0.0.1")
            .putExtra("extra_track_folder", a.trackFolder.getPath()).putExtra("extra_upload_mask", 1)
            .putExtra("extra_file_path", new File(a.trackFolder, "none.trk").getPath());
        TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
        settle();
        assertEquals("Server not reachable: 127.0.0.1:9667", shown(list, "Error").message);
        File crash = new File(app.getFilesDir(), "crash_report.txt");
        Files.write(crash.toPath(), "crash\n".getBytes());
        // A relaunch with a report pending keeps the file when the upload fails, logs the failure
        // and still finishes starting.
        a = launchSettled();
        assertTrue(crash.exists());
        assertTrue(log(a).contains("Server not reachable: 127.0.0.1:9667"));
        assertTrue(log(a).contains("ACTIVITY START finished"));
    }

    void login(sTracksActivity a, String user, String password) throws Exception {
        // The title opens the Accounts dialog; its negative button submits user and password.
        a.titleText.performClick();
        idle();
        DialogBuilder accounts = shown(a, "Accounts");
        a.accountUserEdit.setText(user);
        a.accountPasswordEdit.setText(password);
        accounts.negativeButton.performClick();
        settle();
    }

    // 0 New Password, 1 Send Password of the account dialog
    void accountButton(sTracksActivity a, int button) throws Exception {
        // Opens the dialog only when it isn't shown, so calls can follow one another.
        if (shown(a, "Accounts") == null) {
            a.titleText.performClick();
            idle();
        }
        ((ViewGroup) a.accountUserEdit.getParent()).getChildAt(3 + button).performClick();
        settle();
    }
}
