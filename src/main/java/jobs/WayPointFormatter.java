/*
 * Packs the waypoint files of the list activity's data folder into one temporary bundle and
 * uploads it, or downloads a bundle and splits it back into files of that folder. As the request
 * of a BackgroundTask it works on the session that run() logged in, and BackgroundTask.setFile()
 * reaches this putFile(). Each transfer ends the session with "exit" and closes the socket. Byte
 * counts from the transfer arrive in progress(), which posts a dialog update to the activity's
 * handler.
 */
package jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import app.dialog.ProgressDialogView;

import com.cyratia.activity.WayPointListActivity;

import core.WayPointFileFilter;
import net.TrackRequest;
import app.dialog.DispatchRunnable;
import app.ui.ProgressDialogUpdate;

/**
 * The waypoint exchange with the server: all .wpt files of the list's folder travel as one
 * bundle, each file as a line "#wpt <name>" followed by its lines. Kind 0 sends (putFile), kind 1
 * fetches (fetch); the progress dialog shows the kilobytes.
 */
public final class WayPointFormatter extends TrackRequest {

    public final WayPointListActivity activity;
    public final ProgressDialogView progress;
    /**
     * Share of the current transfer in percent, 0..100 while done does not exceed total; rewritten
     * before each update is posted with this object.
     */
    public int percent;
    public final int kind;

    public WayPointFormatter(WayPointListActivity activity, ProgressDialogView progress, int kind) {
        this.activity = activity;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public final boolean putFile(File file) {
        try {
            Writer out = new FileWriter(file);
            File[] files = activity.dataFolder.listFiles(new WayPointFileFilter(0));
            if (files != null) {
                for (File wpt : files) {
                    // A folder file with the bundle's own name is skipped, so a bundle written
                    // into the data folder never copies itself.
                    if (wpt.getName().equals(file.getName())) continue;
                    out.write("#wpt " + wpt.getName() + "\n");
                    BufferedReader in = new BufferedReader(new FileReader(wpt));
                    String line;
                    while ((line = in.readLine()) != null) out.write(line + "\n");
                    in.close();
                }
            }
            out.close();
        } catch (IOException e) {
            WayPointListActivity.logError("format: " + e);
            return false;
        }
        // The reply to the command is read but not checked; only the reply after the bytes decides
        // the result. Once sent, the bundle is deleted whether the upload worked or not.
        send("put-waypoints");
        readReply();
        sendFile(file);
        boolean ok = readReply();
        send("exit");
        close();
        file.delete();
        return ok;
    }

    // Fetches the server's bundle into file and writes its waypoint files into the folder.
    public final boolean fetch(File file) {
        send("get-waypoints");
        boolean ok = readReply() && receiveFile(file);
        send("exit");
        close();
        if (!ok) return false;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            Writer out = null;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#wpt ")) {
                    if (out != null) out.close();
                    // A header starts the next output file: "#wpt a.wpt" yields a.wpt, and
                    // getName() drops any directory part, so every file lands directly in the data
                    // folder. Lines before the first header are dropped.
                    out = new FileWriter(new File(activity.dataFolder, new File(line.substring(5).trim()).getName()));
                } else if (out != null) {
                    out.write(line + "\n");
                }
            }
            if (out != null) out.close();
            in.close();
        } catch (IOException e) {
            WayPointListActivity.logError("fetch: " + e);
            ok = false;
        }
        // The bundle is removed even when writing the files failed.
        file.delete();
        return ok;
    }

    @Override
    public final void progress(int done, int total) {
        // Long arithmetic keeps 100 * done from overflowing int on payloads above about 21 MB; 512
        // of 2048 bytes gives 25.
        percent = total > 0 ? (int) (100L * done / total) : 0;
        activity.handler.post(new DispatchRunnable(20, new ProgressDialogUpdate(progress, this)));
    }
}
