package app.net;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the private tile mirror (BaseMapView.fileServerHost is its host). Line protocol of the
 * sTracks server: "user <user> <key>", "get-file <path>"; the reply is "ok <size>" followed by
 * the bytes, or an error line.
 */
public final class FileServerClient {
    public String host = null;
    public int port = 9667;
    public String user = null;
    public String key = null;
    public String errorMessage = null;
    public Socket socket = null;

    public final boolean fetch(File dest, String remotePath) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (user != null) w.write("user " + user + " " + (key == null ? "" : key) + "\n");
            w.write("get-file " + remotePath + "\n");
            w.flush();
            String reply = readLine(in);
            if (!reply.startsWith("ok ")) {
                errorMessage = reply;
                return false;
            }
            long size = Long.parseLong(reply.substring(3).trim());
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                while (size > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, size));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    size -= n;
                }
            } finally {
                out.close();
            }
            w.write("exit\n");
            w.flush();
            if (size != 0) errorMessage = "incomplete file";
            return size == 0;
        } catch (Exception e) {
            errorMessage = e.toString();
            return false;
        }
    }

    public static String readLine(DataInputStream in) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') sb.append((char) c);
        return sb.toString().trim();
    }

    public final void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
        }
        socket = null;
    }
}
