// Stand-in for the app's own server (port 9667: accounts, tracks, logs, crash reports, waypoints; HTTP GET /update).
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Keeps everything in folder: <user>/account (password, e-mail), <user>/<directory>/<file> for
 * tracks, logs and crash reports, <user>/waypoints/<name>.wpt, <user>/mail.txt (the mails it would
 * send), update/<app> (version, build time). send-email answers the account's address when the
 * session's address is it; create-passwd mails a new password there (with the password, or that
 * address under "no_check"). The session, as net.BackgroundTask speaks it: "login",
 * version, user, mode (password or "no_check"), address, directory, answered "ok" or the reason;
 * then commands until "exit". A file travels as a line with its size and the raw bytes. A first
 * line "GET /update?app=..." is answered as HTTP with the channel's version and build time.
 * Run: java standin.AppServer <folder> [port] [user:password:email ...]
 */
public final class AppServer extends Thread {

    public final File folder;
    public final ServerSocket socket;
    public final SecureRandom random = new SecureRandom();

    public AppServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public void addUser(String user, String password, String email) throws IOException {
        File dir = new File(folder, user);
        dir.mkdirs();
        write(new File(dir, "account"), (password + "\n" + email + "\n").getBytes("UTF-8"));
    }

    public void setRelease(String app, String version, String buildTime) throws IOException {
        write(new File(folder, "update/" + app), (version + "\n" + buildTime + "\n").getBytes("UTF-8"));
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void serve(Socket client) {
        try {
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String first = readLine(in);
            if (first.startsWith("GET ")) {
                while (!readLine(in).equals("")) ;
                update(first, out);
            }
            else if (first.equals("login")) session(in, out);
            else send(out, "login expected");
            client.close();
        } catch (Exception e) {
            System.err.println("AppServer: " + e);
        }
    }

    // update?app=<channel>&version=..&user=..: line 1 version, line 2 build time of the channel's release.
    public void update(String request, OutputStream out) throws IOException {
        String app = "";
        String path = request.split(" ")[1];
        for (String p : path.substring(path.indexOf('?') + 1).split("&"))
            if (p.startsWith("app=")) app = URLDecoder.decode(p.substring(4), "UTF-8");
        File release = new File(folder, "update/" + new File(app).getName());
        boolean found = path.startsWith("/update?") && release.isFile();
        byte[] body = found ? Files.readAllBytes(release.toPath()) : "no release\n".getBytes("UTF-8");
        out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    public void session(InputStream in, OutputStream out) throws IOException {
        readLine(in);
        String user = readLine(in), mode = readLine(in), address = readLine(in), directory = readLine(in);
        File home = new File(folder, new File(user).getName());
        File account = new File(home, "account");
        if (user.equals("") || !account.isFile()) {
            send(out, "Unknown user '" + user + "'");
            return;
        }
        String[] entry = (new String(Files.readAllBytes(account.toPath()), "UTF-8") + "\n").split("\n");
        if (!mode.equals("no_check") && !mode.equals(entry[0])) {
            send(out, "Wrong password for '" + user + "'");
            return;
        }
        send(out, "ok");
        File dir = directory.equals("") ? home : new File(home, new File(directory).getName());
        File waypoints = new File(home, "waypoints");
        boolean known = !address.equals("") && address.equalsIgnoreCase(entry[1]);
        String command;
        while (!(command = readLine(in)).equals("exit") && !command.equals("")) {
            if (command.equals("put-crash")) {
                byte[] data = readData(in);
                if (data != null) write(new File(dir, "crash_report.txt"), data);
                send(out, data != null ? "ok" : "transfer failed");
            } else if (command.equals("put-file")) {
                send(out, "ok");
                String name = new File(readLine(in)).getName();
                byte[] data = readData(in);
                if (data != null) write(new File(dir, name), data);
                send(out, data != null ? "ok" : "transfer failed");
            } else if (command.equals("put-waypoints")) {
                send(out, "ok");
                byte[] data = readData(in);
                if (data != null) putWaypoints(waypoints, new String(data, "UTF-8"));
                send(out, data != null ? "ok" : "transfer failed");
            } else if (command.equals("get-waypoints")) {
                send(out, "ok");
                StringBuilder bundle = new StringBuilder();
                File[] files = waypoints.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files)
                        bundle.append("#wpt ").append(f.getName()).append("\n").append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                }
                byte[] data = bundle.toString().getBytes("UTF-8");
                send(out, String.valueOf(data.length));
                out.write(data);
                out.flush();
            } else if (command.equals("del") || command.equals("del-routes") || command.equals("del-waypoints")) {
                send(out, "ok");
                String name;
                while (!(name = readLine(in)).equals("end") && !name.equals(""))
                    send(out, delete(command.equals("del-waypoints") ? waypoints : dir, name, command) ? "ok" : "not found: " + name);
            } else if (command.equals("create-passwd")) {
                send(out, mode.equals("no_check") && !known ? "password or e-mail address needed" : "ok");
                if (readLine(in).equals("ok") && (!mode.equals("no_check") || known)) newPassword(home, entry[1]);
            } else if (command.equals("send-email")) {
                send(out, "ok");
                readLine(in);
                send(out, known ? entry[1] : "");
            } else {
                send(out, "unknown command: " + command);
            }
        }
    }

    // del: <name>.trk; del-routes: "<name> xx:xx", x matching any character; del-waypoints: <name>.wpt.
    public boolean delete(File dir, String name, String command) {
        if (command.equals("del")) return new File(dir, new File(name).getName() + ".trk").delete();
        if (command.equals("del-waypoints")) return new File(dir, new File(name).getName() + ".wpt").delete();
        boolean deleted = false;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String base = files[i].getName().replaceFirst("\\.trk$", "");
            boolean match = files[i].getName().endsWith(".trk") && base.length() == name.length();
            for (int c = 0; match && c < name.length(); c++)
                match = name.charAt(c) == 'x' && c > name.length() - 6 || name.charAt(c) == base.charAt(c);
            if (match) deleted |= files[i].delete();
        }
        return deleted;
    }

    // A bundle of "#wpt <name>" lines each followed by the file's lines, as jobs.WayPointFormatter sends it.
    public void putWaypoints(File dir, String bundle) throws IOException {
        StringBuilder text = null;
        String name = null;
        for (String line : (bundle + "#wpt \n").split("\n")) {
            if (line.startsWith("#wpt ")) {
                if (name != null && !name.equals("")) write(new File(dir, name), text.toString().getBytes("UTF-8"));
                name = new File(line.substring(5).trim()).getName();
                text = new StringBuilder();
            } else if (text != null) {
                text.append(line).append("\n");
            }
        }
    }

    // The new password goes by mail: appended to <user>/mail.txt.
    public void newPassword(File home, String email) throws IOException {
        String password = Long.toString(Math.abs(random.nextLong()) % 2176782336L, 36);
        write(new File(home, "account"), (password + "\n" + email + "\n").getBytes("UTF-8"));
        byte[] old = new File(home, "mail.txt").isFile() ? Files.readAllBytes(new File(home, "mail.txt").toPath()) : new byte[0];
        write(new File(home, "mail.txt"), (new String(old, "UTF-8") + "To: " + email + "\nNew password: " + password + "\n").getBytes("UTF-8"));
    }

    public static byte[] readData(InputStream in) throws IOException {
        int size;
        try {
            size = Integer.parseInt(readLine(in).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] data = new byte[size];
        int n = 0, r;
        while (n < size && (r = in.read(data, n, size - n)) > 0) n += r;
        return n == size ? data : null;
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        return line.toString("UTF-8");
    }

    public static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }
}
