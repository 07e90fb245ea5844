/*
 * Runs one server job on its own thread and reports the result back. For kind 0 the login runs
 * through the client and is reported through the account's handler. Kinds 1 and 2 first
 * concatenate the files into one cache file, then run the client, hand the file to setFile and
 * delete the local copy. Kind 1 always ends by posting UiPostRunnable 4, and kind 2 shows the
 * outcome in the track list.
 */
package core;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.dialog.DispatchRunnable;
import app.track.AccountCallback;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.stracks.sTracksAccount;

import net.BackgroundTask;
import support.UiPostRunnable;

/**
 * A server job on its own thread. Kind 0 logs in (owner an AccountCallback, dialog the login
 * dialog; DispatchRunnable 6 reports it), kind 1 sends the files one after the other as one file
 * remoteName into the client's directory (the logs of a finished track; UiPostRunnable 4 then ends
 * the owner's uploadTask), kind 2 does the same for a track of the track list (owner) and tells it
 * how it went.
 */
public final class LogUploader extends Thread {

    public final Object owner;
    public final BackgroundTask client;
    public final File[] files;
    public final String remoteName;
    public final int kind;
    public Object dialog;

    public LogUploader(Object owner, BackgroundTask client, File[] files, String remoteName, int kind) {
        this.owner = owner;
        this.client = client;
        this.files = files;
        this.remoteName = remoteName;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 needs an owner that is an AccountCallback whose account is an
                // sTracksAccount; anything else throws ClassCastException.
                sTracksAccount account = (sTracksAccount) ((AccountCallback) owner).account;
                // A zero result counts as success; the session is then sent "exit", closed and
                // cleared before the report, so the login leaves no session open.
                if (client.run() == 0) {
                    client.session.send("exit");
                    client.session.close();
                    client.session = null;
                    account.handler.post(new DispatchRunnable(6, this));
                } else {
                    // On failure the client's message goes to the account through UiPostRunnable
                    // kind 3.
                    account.handler.post(new UiPostRunnable(account, client.message, 3));
                }
                break;

            default:
                // Kinds 1 and 2 need an owner that is an Activity; its cache directory holds the
                // combined file.
                File log = new File(((Activity) owner).getCacheDir(), remoteName);
                try {
                    OutputStream out = new FileOutputStream(log);
                    byte[] buffer = new byte[4096];
                    for (File file : files) {
                        // Missing files are skipped, so whatever files exist are still sent, in
                        // the given order.
                        if (!file.exists()) continue;
                        InputStream in = new FileInputStream(file);
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                        in.close();
                    }
                    out.close();
                } catch (Exception e) {
                    client.log("log upload: " + e);
                    // A copy failure is only logged and nothing is sent. The break leaves only the
                    // switch, so kind 1 still posts UiPostRunnable 4 below, while kind 2 shows no
                    // message.
                    break;
                }
                // setFile is tried only after a successful run; the local copy is deleted either
                // way.
                boolean sent = client.run() == 0 && client.setFile(log);
                log.delete();
                if (kind == 2) {
                    TrackListActivity list = (TrackListActivity) owner;
                    if (sent) list.showMessage("sTracks", "Uploaded: " + remoteName);
                    else list.showError(client.message.equals("") ? "Upload failed: " + remoteName : client.message);
                }
                break;
        }
        // Runs for kind 1 whatever the outcome of the copy or the upload.
        if (kind == 1) ((sTracksAccount) owner).handler.post(new UiPostRunnable(owner, null, 4));
    }
}
