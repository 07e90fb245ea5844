// Stand-in for Strava's web API (sign-in, token exchange and refresh, athlete, uploads, activities), HTTP on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Keeps its state in folder: athlete.txt ("first last"), codes/<code>, refresh/<token>,
 * access/<token> (expiry, epoch seconds), activities/<id>/<file> and uploads/<id> (the activity id).
 * GET /oauth/authorize redirects to redirect_uri with a new code; POST /oauth/token trades a code
 * (once) or a refresh token for an access token; GET /api/v3/athlete; POST /api/v3/uploads
 * (multipart data_type, file), GET /api/v3/uploads/<id>, DELETE /api/v3/activities/<id>. The API
 * calls need "Authorization: Bearer <unexpired access token>".
 * Run: java standin.StravaServer <folder> <port> [first last]; the app's pref strava_url = http://127.0.0.1:<port>
 */
public final class StravaServer implements HttpHandler {

    public final File folder;
    public final HttpServer server;
    public final SecureRandom random = new SecureRandom();
    public long lifetime = 21600;

    public StravaServer(File folder, int port, String first, String last) throws IOException {
        this.folder = folder;
        for (String name : new String[] {"codes", "refresh", "access", "activities", "uploads"}) new File(folder, name).mkdirs();
        Files.write(new File(folder, "athlete.txt").toPath(), (first + " " + last).getBytes("UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
        server.createContext("/", this);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        byte[] body = read(x.getRequestBody());
        try {
            // Redirects at once with a fresh code, checking only that client_id and redirect_uri
            // are present. Strava first shows the user a sign-in and consent page, and checks both
            // values against the registered application.
            if (path.equals("/oauth/authorize")) {
                HashMap<String, String> q = form(x.getRequestURI().getRawQuery());
                if (q.get("client_id") == null || q.get("redirect_uri") == null) { reply(x, 400, error("Bad Request", "client_id")); return; }
                String code = token();
                new File(folder, "codes/" + code).createNewFile();
                String uri = q.get("redirect_uri");
                x.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "state=" + enc(q.get("state")) + "&code=" + code + "&scope=" + enc(q.get("scope")));
                reply(x, 302, "");
            }
            else if (path.equals("/oauth/token") && method.equals("POST")) {
                HashMap<String, String> f = form(new String(body, "UTF-8"));
                // Only checks that client_id and client_secret are present, whereas Strava rejects
                // values that do not match a registered application.
                if (f.get("client_id") == null || f.get("client_secret") == null) { reply(x, 401, error("Bad Request", "client_id")); return; }
                String grant = f.get("grant_type"), refresh;
                if ("authorization_code".equals(grant) && f.get("code") != null && new File(folder, "codes/" + f.get("code")).delete()) {
                    refresh = token();
                    new File(folder, "refresh/" + refresh).createNewFile();
                }
                else if ("refresh_token".equals(grant) && f.get("refresh_token") != null && new File(folder, "refresh/" + f.get("refresh_token")).isFile()) {
                    refresh = f.get("refresh_token");
                }
                else { reply(x, 400, error("Bad Request", grant + " invalid")); return; }
                // Issues a new access token on every refresh, whereas Strava hands back the
                // existing one while it has more than an hour left.
                String access = token();
                long expires = System.currentTimeMillis() / 1000 + lifetime;
                Files.write(new File(folder, "access/" + access).toPath(), ("" + expires).getBytes("UTF-8"));
                String json = "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"expires_at\":" + expires + ",\"expires_in\":" + lifetime;
                reply(x, 200, json + (grant.equals("authorization_code") ? ",\"athlete\":" + athlete() : "") + "}");
            }
            else if (!authorized(x)) {
                reply(x, 401, error("Authorization Error", "access_token invalid"));
            }
            else if (path.equals("/api/v3/athlete") && method.equals("GET")) {
                reply(x, 200, athlete());
            }
            else if (path.equals("/api/v3/uploads") && method.equals("POST")) {
                upload(x, body);
            }
            else if (path.startsWith("/api/v3/uploads/") && method.equals("GET")) {
                File upload = new File(folder, "uploads/" + path.substring(16));
                if (!upload.isFile()) { reply(x, 404, error("Record Not Found", "upload")); return; }
                String activity = new String(Files.readAllBytes(upload.toPath()), "UTF-8");
                boolean there = new File(folder, "activities/" + activity).isDirectory();
                reply(x, 200, "{\"id\":" + upload.getName() + ",\"status\":\"" + (there ? "Your activity is ready." : "The created activity has been deleted.")
                    + "\",\"error\":null,\"activity_id\":" + (there ? activity : "null") + "}");
            }
            else if (path.startsWith("/api/v3/activities/") && method.equals("DELETE")) {
                File activity = new File(folder, "activities/" + path.substring(19));
                File[] files = activity.listFiles();
                if (path.substring(19).contains("/") || files == null) { reply(x, 404, error("Record Not Found", "activity")); return; }
                for (File file : files) file.delete();
                activity.delete();
                reply(x, 204, "");
            }
            else reply(x, 404, error("Record Not Found", path));
        } catch (Exception e) {
            reply(x, 500, error("Server Error", e.toString()));
        }
    }

    // Multipart form: the file goes into a new activity, data_type must name the file's type.
    private void upload(HttpExchange x, byte[] body) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) { reply(x, 400, error("Bad Request", "multipart")); return; }
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + type.substring(b + 9);
        String dataType = null, name = null;
        byte[] data = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), content = part.substring(end + 4, part.length() - 2);
            if (head.contains("name=\"data_type\"")) dataType = content;
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                name = head.substring(f + 10, head.indexOf('"', f + 10));
                data = content.getBytes("ISO-8859-1");
            }
        }
        if (data == null || dataType == null || !name.endsWith("." + dataType) || name.contains("/")) { reply(x, 400, error("Bad Request", "file / data_type")); return; }
        // The activity exists before the reply, so the first status poll already reports it ready.
        // Strava processes uploads in the background and may report a duplicate or an unreadable
        // file, which this never does.
        long id = next("uploads"), activity = next("activities");
        File dir = new File(folder, "activities/" + activity);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
        Files.write(new File(folder, "uploads/" + id).toPath(), ("" + activity).getBytes("UTF-8"));
        reply(x, 201, "{\"id\":" + id + ",\"external_id\":\"" + name + "\",\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
    }

    /**
     * Any unexpired token passes for every call, whereas Strava also checks the token's scopes,
     * such as activity:write for uploads.
     */
    private boolean authorized(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.contains("/")) return false;
        File access = new File(folder, "access/" + auth.substring(7));
        return access.isFile() && Long.parseLong(new String(Files.readAllBytes(access.toPath()), "UTF-8")) > System.currentTimeMillis() / 1000;
    }

    private String athlete() throws IOException {
        String[] name = new String(Files.readAllBytes(new File(folder, "athlete.txt").toPath()), "UTF-8").split(" ", 2);
        // Always gives id 1 and only the two names, whereas Strava's athlete record carries many
        // more fields.
        return "{\"id\":1,\"firstname\":\"" + name[0] + "\",\"lastname\":\"" + (name.length > 1 ? name[1] : "") + "\"}";
    }

    private long next(String dir) {
        long n = 1000;
        for (String name : new File(folder, dir).list()) n = Math.max(n, Long.parseLong(name) + 1);
        if (dir.equals("activities")) for (String name : new File(folder, "uploads").list()) n = Math.max(n, Long.parseLong(new String(readQuiet(new File(folder, "uploads/" + name)))) + 1);
        return n;
    }

    private static byte[] readQuiet(File file) {
        try { return Files.readAllBytes(file.toPath()); } catch (IOException e) { return new byte[] {'0'}; }
    }

    private String token() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    private static String error(String message, String field) {
        return "{\"message\":\"" + message + "\",\"errors\":[{\"resource\":\"Application\",\"field\":\"" + field.replace("\"", "'") + "\",\"code\":\"invalid\"}]}";
    }

    private static HashMap<String, String> form(String s) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static String enc(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange x, int code, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        if (data.length > 0) x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, code == 204 || code == 302 || data.length == 0 ? -1 : data.length);
        OutputStream out = x.getResponseBody();
        if (data.length > 0) out.write(data);
        out.close();
    }
}
