/*
 * Wraps one TCP socket as a line channel: open() connects, send() writes a UTF-8 line and flushes,
 * readLine() collects bytes up to a newline, and sendFile()/receiveFile() move a payload announced
 * by a size line. Apart from open(), I/O failures are logged and turned into "" or false rather
 * than thrown, so a broken link shows at the next readReply(). Subclasses override putFile() and
 * progress(), which is called after every block of up to 1024 bytes.
 */
package net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The line channel of a BackgroundTask (its session): one text line per command or reply, a file
 * goes as a line with its size followed by the raw bytes. Subclasses send other payloads through
 * putFile and watch the transfer through progress.
 */
public class TrackRequest {

    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public BackgroundTask task;

    public TrackRequest() {
    }

    public final void open(String host, int port) throws IOException {
        socket = new Socket();
        // Connecting waits at most 5 s; the 15 s read timeout makes a silent server end readLine()
        // with "" instead of blocking.
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(15000);
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
    }

    public final void send(String line) {
        try {
            output.write((line + "\n").getBytes("UTF-8"));
            output.flush();
        } catch (Exception e) {
            Log.w("TrackRequest", "send " + line + ": " + e);
        }
    }

    // An empty string stands for no reply (closed, timed out or failed).
    public final String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            // Stops at a newline or the end of the stream and drops carriage returns, so "ok\r\n"
            // reads as "ok"; a stream that ends at once yields "".
            while ((c = input.read()) != -1 && c != '\n') {
                if (c != '\r') line.write(c);
            }
            return line.toString("UTF-8");
        } catch (Exception e) {
            Log.w("TrackRequest", "readLine: " + e);
            return "";
        }
    }

    public final boolean readReply() {
        return readLine().equals("ok");
    }

    public final void sendFile(File file) {
        // The whole file is held in memory; its length goes first so the receiver knows where the
        // bytes end.
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            in.close();
            send(String.valueOf(data.length));
            for (int i = 0; i < data.length; i += 1024) {
                output.write(data, i, Math.min(1024, data.length - i));
                // For 2500 bytes progress reports 1024, 2048, then 2500 of 2500.
                progress(Math.min(i + 1024, data.length), data.length);
            }
            output.flush();
        } catch (Exception e) {
            Log.w("TrackRequest", "sendFile " + file + ": " + e);
        }
    }

    public final boolean receiveFile(File file) {
        int size;
        try {
            // A missing or non-numeric size line, including the "" of no reply, fails before any
            // file is created.
            size = Integer.parseInt(readLine().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int done = 0;
            while (done < size) {
                // Never reads past size, so bytes after the payload stay in the stream for the
                // next readLine().
                int r = input.read(buffer, 0, Math.min(buffer.length, size - done));
                if (r < 0) break;
                out.write(buffer, 0, r);
                done += r;
                progress(done, size);
            }
            out.close();
            // True only when all announced bytes arrived; an early end of stream leaves a short
            // file and returns false.
            return done == size;
        } catch (IOException e) {
            Log.w("TrackRequest", "receiveFile " + file + ": " + e);
            return false;
        }
    }

    // Sends one file under its own name into the session's directory, then ends the session.
    public boolean putFile(File file) {
        send("put-file");
        // Only the reply after the bytes decides the result.
        readReply();
        send(file.getName());
        sendFile(file);
        boolean ok = readReply();
        send("exit");
        close();
        return ok;
    }

    /**
     * Does nothing here; subclasses override it to show progress.
     */
    public void progress(int done, int total) {
    }

    public final void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
    }
}
