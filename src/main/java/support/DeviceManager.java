/*
 * Keeps the connection settings for the update server and the result of the last update check. The
 * setters, versionName and extraParams are filled before fetch(). fetch() builds an encoded query,
 * reads a two-line reply and leaves the result in remoteVersion and remoteBuildTime for the caller
 * to read afterwards. A failed check only logs and resets neither field, so after a second failure
 * the values from an earlier successful check remain.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cyratia.stracks.sTracksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's entry at its server: server, app name (channel "stracks" / "stracks_devel"), version and
 * user, and the update check. fetch() asks
 * http://<server>:9667/update?app=<appName>&version=<versionName>&user=<user><extraParams>; the reply is
 * the remote version number on the first line and its build time ("yyyy/MM/dd HH:mm:ss") on the
 * second. It blocks, so it runs on a worker (WorkerTask kinds 7 and 10); results are posted through
 * handler.
 */
public final class DeviceManager {

    public final sTracksActivity owner;
    public final Context context;
    public final File programFolder;
    public final float updateInterval;
    /**
     * Bound to the main looper, so runnables posted through it from the worker thread run on the
     * UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public String server = "";
    public String appName = "stracks";
    public String versionName = "";
    public String user = "";
    /**
     * Appended to the query as given, without encoding. It must therefore begin with '&' and
     * already be encoded, for example "&os=8".
     */
    public String extraParams = "";
    public float remoteVersion = 0.0f;
    public String remoteBuildTime = "";

    public DeviceManager(sTracksActivity owner, Context context, File programFolder, float updateInterval) {
        this.owner = owner;
        this.context = context;
        this.programFolder = programFolder;
        this.updateInterval = updateInterval;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void fetch() {
        HttpURLConnection connection = null;
        try {
            // Each value is URL-encoded as UTF-8, so a user "a b" is sent as user=a+b.
            String query = "app=" + URLEncoder.encode(appName, "UTF-8") + "&version=" + URLEncoder.encode(versionName, "UTF-8")
                    + "&user=" + URLEncoder.encode(user, "UTF-8") + extraParams;
            connection = (HttpURLConnection) new URL("http://" + server + ":9667/update?" + query).openConnection();
            // Both the connect and read timeouts are 10 seconds, so an unreachable server ends the
            // check with an exception instead of holding the worker indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String version = reader.readLine();
            String buildTime = reader.readLine();
            reader.close();
            if (version != null) {
                // A first line that is not a number throws NumberFormatException, which the catch
                // below handles. The build time is applied only after this line, so it also keeps
                // its old value in that case.
                remoteVersion = Float.parseFloat(version.trim());
            }
            if (buildTime != null) {
                remoteBuildTime = buildTime.trim();
            }
        } catch (Exception e) {
            // no answer: remoteVersion stays 0 and remoteBuildTime ""
            owner.logMessage("update check: " + e);
        } finally {
            if (connection != null) {
                // disconnect runs in finally, so the connection is released both on success and
                // after any exception.
                connection.disconnect();
            }
        }
    }
}
