/*
 * Holds the settings of one server job and logs in on a TrackRequest channel, which then stays
 * open as the session. run() returns 0 after a login, 1 when the host cannot be reached and 2 when
 * the server refused or did not answer, with the reason in message. setFile() must follow a run()
 * that returned 0, since it uses the session and then drops it.
 */
package net;

import android.app.Activity;
import android.util.Log;

import com.cyratia.stracks.sTracksBasic;

import java.io.File;
import java.util.Locale;

/**
 * Client of the sTracks server (TCP, port 9667, one text line per command or reply). run() opens
 * the session and logs in: "login", version, user, password (or "no_check" for jobs
 * that need no password), e-mail address and directory, one line each; the server answers "ok"
 * or the reason it refuses. Kind 0 is an interactive or crash report client, kind 1 log upload.
 */
public class BackgroundTask {

    public final Activity owner;
    public final Object callback;
    public final float versionNumber;
    public final int kind;

    public String host = "";
    public int port = 9667;
    public String user = "";
    public String password = "";
    public String address = "";
    public String directory = "";

    public String message = "";
    public String result = "";
    public TrackRequest session;
    public TrackRequest request;

    public BackgroundTask(Activity owner, Object callback, float versionNumber, int kind) {
        this.owner = owner;
        this.callback = callback;
        this.versionNumber = versionNumber;
        this.kind = kind;
    }

    public final void setDirectory(String directory) {
        this.directory = directory;
    }

    public final void setRequest(TrackRequest request) {
        this.request = request;
    }

    public final int run() {
        // A request set through setRequest, such as a subclass with its own putFile(), becomes the
        // channel; otherwise a plain TrackRequest.
        TrackRequest channel = request != null ? request : new TrackRequest();
        channel.task = this;
        log("connect " + host + ":" + port);
        try {
            channel.open(host, port);
        } catch (Exception e) {
            message = "Server not reachable: " + host + ":" + port;
            log(message + " (" + e + ")");
            return 1;
        }
        session = channel;
        session.send("login");
        // Locale.US keeps the decimal point a dot on any device; 1.5f is sent as "1.500".
        session.send(String.format(Locale.US, "%.3f", versionNumber));
        session.send(user);
        session.send(password);
        session.send(address);
        session.send(directory);
        String reply = session.readLine();
        if (reply.equals("ok")) {
            message = "";
            return 0;
        }
        // An empty reply is readLine's mark for no answer, so it gets its own message.
        message = reply.equals("") ? "No answer from server" : reply;
        log("login: " + message);
        session.close();
        session = null;
        return 2;
    }

    // After run(): hands the file to the request, which sends it and ends the session.
    public final boolean setFile(File file) {
        // putFile() closes the connection itself, so the session is dropped whatever the result.
        boolean ok = session.putFile(file);
        session = null;
        log("send " + file.getName() + ": " + (ok ? "ok" : "failed"));
        return ok;
    }

    // Into the app's log when the main activity owns the client.
    public final void log(String text) {
        // Without the main activity as owner the text goes to the Android log.
        if (owner instanceof sTracksBasic) ((sTracksBasic) owner).logMessage(text);
        else Log.i("sTracks", text);
    }
}
