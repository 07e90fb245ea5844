/*
 * Subclasses first call launch, start or launchSettled, which fill a and controller; the other
 * helpers read these fields. Action helpers (click, fix, touch, menu) end with pump, so queued
 * service intents are delivered and the main looper runs. Time moves two ways: the looper clock
 * for the service's one-second ticks, and real sleeps for worker threads and wall-clock stamps.
 * The servers and the proxy are set up per test, and endRun undoes only those that exist, plus the
 * static sTracksRoot flags.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.DialogBuilder;
import app.dialog.ThemedDialogFragment;

import com.cyratia.service.DataService;
import com.cyratia.service.GpsService;
import com.cyratia.widgets.DataView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;
import standin.TileServer;

// The harness the tests share: the app started as after its install, its services run as Android
// would, GPS fixes, the loopers, dialogs, toasts, the stand-in servers and files.
public abstract class AppRun {

    /**
     * The one Robolectric application, through which permissions, service intents, toasts and
     * stored settings are reached.
     */
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<sTracksActivity> controller;
    /**
     * Null until launch runs; the helpers that read a assume it has.
     */
    sTracksActivity a;
    /**
     * Built on the first intent by pump and reused, so later intents reach the same instance
     * through startCommand and tests can read its state with get().
     */
    ServiceController<DataService> service;
    ServiceController<GpsService> gps;
    // the commands the data service was given
    List<String> commands = new ArrayList<>();
    /**
     * Elapsed-realtime stamp of the last fix made by location(), kept so the next one is at least
     * a second later.
     */
    long fixNanos;
    AppServer appServer;
    TileServer tileServer;
    /**
     * Saved by proxy() and put back by endRun; only meaningful once proxy() has run.
     */
    SSLSocketFactory oldFactory;

    @After
    public void endRun() {
        // Each resource is closed only if its test set it up; the proxy properties and the SSL
        // factory are restored together with the tile server.
        if (appServer != null) appServer.close();
        if (tileServer != null) {
            for (String p : new String[] {"http", "https"}) {
                System.clearProperty(p + ".proxyHost");
                System.clearProperty(p + ".proxyPort");
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            tileServer.close();
        }
        // These flags are static, so a test that turns them on would otherwise leave them on for
        // the next test.
        sTracksRoot.developerMode = false;
        sTracksRoot.selfUpdate = false;
    }

    // The app's stored settings, after storing the given pairs (key, value) in them.
    SharedPreferences prefs(Object... pairs) {
        SharedPreferences prefs = app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        if (pairs.length > 0) {
            SharedPreferences.Editor edit = prefs.edit();
            // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
            // A value that is not Integer, Long or Boolean is cast to String, so a Float, for one,
            // throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                String key = (String) pairs[i];
                Object value = pairs[i + 1];
                if (value instanceof Integer) edit.putInt(key, (Integer) value);
                else if (value instanceof Long) edit.putLong(key, (Long) value);
                else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
                else edit.putString(key, (String) value);
            }
            // commit writes before returning, so an activity created afterward reads the new
            // values.
            edit.commit();
        }
        return prefs;
    }

    // The main activity with the location permission, after storing the given settings (key,
    // value); the intents for its services wait in the application.
    sTracksActivity launch(Object... prefs) {
        prefs(prefs);
        // Granted before the activity is built, so the location checks during its start find the
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(sTracksActivity.class);
        // The instance exists before setup, so its host lists can be changed before its start-up
        // code runs.
        a = controller.get();
        // a new install takes the first host of each list: keep the start-up's server calls here
        a.serverHosts[0] = a.developerHosts[0] = "127.0.0.1";
        // setup drives the activity through create, start, resume and visible; idle then runs what
        // that posted.
        controller.setup();
        idle();
        return a;
    }

    // launch(), and the data service takes the activity's commands.
    sTracksActivity start(Object... prefs) {
        launch(prefs);
        // pump(0) delivers the service intents the start queued, which creates the DataService.
        pump(0);
        return a;
    }

    // launch(), then the workers of the start finish.
    sTracksActivity launchSettled() {
        launch();
        // The start's worker threads need real time; settle gives them about 2 s.
        settle();
        return a;
    }

    // Hands the app's service intents to its DataService (and GpsService), as Android would, then
    // lets the main looper run for the given seconds (the service ticks every second).
    void pump(int seconds) {
        // Drains every queued started-service intent. Each DataService intent's "cmd" extra is
        // recorded, and intents for other components are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (DataService.class.getName().equals(name)) {
                commands.add(intent.getStringExtra("cmd"));
                if (service == null) service = Robolectric.buildService(DataService.class, intent).create();
                service.withIntent(intent).startCommand(0, 1);
            } else if (GpsService.class.getName().equals(name)) {
                if (gps == null) gps = Robolectric.buildService(GpsService.class, intent).create();
                gps.withIntent(intent).startCommand(0, 1);
            }
        }
        // idleFor runs the tasks due within the seconds, so pump(3) covers ticks at 1, 2 and 3 s;
        // idle then runs what those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Real seconds pass (the service stamps its updates with the wall clock, which the looper's
    // clock does not move), then the loopers run as long.
    void pass(int seconds) {
        // The extra millisecond makes the wall clock move strictly more than the looper: pass(2)
        // sleeps 2001 ms, then advances the looper 2 s.
        sleep(seconds * 1000L + 1);
        pump(seconds);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // The data service's next tick (it draws the fields).
    static void tick() {
        idle();
        // 1100 ms rather than 1000 leaves room so one full one-second tick is surely due inside
        // the step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Workers finish within the socket's time; their results arrive through the main looper.
    static void settle() {
        // Twenty rounds of 100 ms, about 2 s of real time, idling the main looper after each so
        // results the workers posted are handled.
        for (int i = 0; i < 20; i++) {
            sleep(100);
            idle();
        }
    }

    // Waits up to 15 s for the condition, the loopers running.
    void waitFor(BooleanSupplier done) {
        // 300 rounds of 50 ms is about 15 s. Each round pumps so posted results and new service
        // intents are handled, and the final assert checks once more, so a condition met in the
        // last round still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            sleep(50);
            pump(0);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // A GPS fix (accuracy 5 m, taken now). The location manager passes one fix a second (the
    // service's interval), so the fixes are at least a second apart.
    Location location(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // Example: with the clock at 5.0 s and the last fix at 4.5 s, the stamp is 5.5 s; with the
        // clock at 6.0 s it is 6.0 s.
        fixNanos = Math.max(SystemClock.elapsedRealtimeNanos(), fixNanos + 1000000000L);
        l.setElapsedRealtimeNanos(fixNanos);
        return l;
    }

    // The fix through the location manager.
    void fix(Location l) {
        // The shadow location manager hands the fix to the registered listeners; pump then
        // delivers what the services posted in reply.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        pump(0);
    }

    void fix(double lat, double lon, double alt) {
        fix(location(lat, lon, alt));
    }

    void click(View button) {
        button.performClick();
        pump(0);
    }

    void clickDialogOk() {
        dialog().negativeButton.performClick();
        pump(0);
    }

    // The texts of the left and the right button, first lines.
    String buttons() {
        // Only the first line of each label is kept: texts "A\nB" and "C" give "A|C".
        return a.leftButton.getText().toString().split("\n")[0] + "|" + a.rightButton.getText().toString().split("\n")[0];
    }

    // Shows the page of this area.
    void page(int area) {
        // Steps forward from the current page until areaAt reports the area, then switches without
        // a smooth scroll so the page is current at once.
        int position = a.viewPager.getCurrentItem();
        while (a.areaAt(position) != area) position++;
        a.viewPager.setCurrentItem(position, false);
        pump(0);
    }

    // The first field of this type on a visible page, updated.
    DataView field(int type) {
        // Walks areas 0 to 8, skipping those without a group or not visible. n is the row-major
        // index into areaFields: with three fields per row, row 1 column 0 is n = 3. The test
        // fails if no visible field has the type.
        for (int area = 0; area < 9; area++) {
            ViewGroup g = a.areaGroups[area];
            if (g == null || !a.areaVisible[area]) continue;
            int n = 0;
            for (int r = 0; r < g.getChildCount(); r++)
                for (int c = 0; c < ((ViewGroup) g.getChildAt(r)).getChildCount(); c++, n++)
                    if (a.areaFields[area][n] == type) {
                        a.updateFields(area);
                        return (DataView) ((ViewGroup) g.getChildAt(r)).getChildAt(c);
                    }
        }
        fail("no field " + type);
        return null;
    }

    // The open dialog of an activity.
    static ThemedDialogFragment dialog(Activity activity) {
        // Dialogs the app shows are added under this tag.
        return dialog(activity, "MyDialogFragment");
    }

    static ThemedDialogFragment dialog(Activity activity, String tag) {
        return (ThemedDialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    ThemedDialogFragment dialog() {
        return dialog(a);
    }

    // The last dialog an activity added.
    static ThemedDialogFragment lastDialog(Activity activity) {
        ThemedDialogFragment f = null;
        // getFragments keeps the order they were added, so the last ThemedDialogFragment wins;
        // null if there is none.
        for (Fragment x : activity.getFragmentManager().getFragments())
            if (x instanceof ThemedDialogFragment) f = (ThemedDialogFragment) x;
        return f;
    }

    // The dialog shown with this title, if any.
    static DialogBuilder shown(Activity activity, String title) {
        DialogBuilder found = null;
        // Keeps the last match that is showing, so a closed dialog with the same title is passed
        // over.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof DialogBuilder && title.equals(((DialogBuilder) f).title) && ((DialogBuilder) f).isShowing()) found = (DialogBuilder) f;
        return found;
    }

    // A tap on a row of the open dialog's list.
    static void clickItem(Activity activity, int position) {
        // Idling before ensures the dialog's list exists; idling after runs the work the click
        // posted. The position also serves as the row id.
        idle();
        dialog(activity).listView.performItemClick(null, position, position);
        idle();
    }

    // A finger on a button (TouchHandler acts on ACTION_DOWN).
    void touch(Activity activity, int id) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at view coordinates 5,5, with no up event.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pump(0);
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        // Pre-order search: v is checked before its children; all matches are added to out, which
        // is returned for chaining.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    // The texts of the toasts shown so far (ToastBuilder puts one TextView in each).
    List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Takes the first TextView of each shown toast's view, in the order the toasts were shown.
        for (android.widget.Toast t : shadowOf(app).getShownToasts())
            texts.add(find(t.getView(), TextView.class, new ArrayList<>()).get(0).getText().toString());
        return texts;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String log(sTracksActivity a) throws Exception {
        return read(a.logFile);
    }

    static void write(File file, String text) throws Exception {
        // Creates any missing parent folders and replaces an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static List<String> lines(File f, String prefix) throws Exception {
        List<String> out = new ArrayList<>();
        // Keeps the file's order; readAllLines decodes UTF-8.
        for (String line : Files.readAllLines(f.toPath())) if (line.startsWith(prefix)) out.add(line);
        return out;
    }

    // The app's server (stubs/standin/AppServer) on its port 127.0.0.1:9667, keeping its files in root.
    AppServer appServer(File root) throws Exception {
        // Retries the bind once a second, up to 300 times (about five minutes), then rethrows the
        // BindException. The loop is skipped when a server is already held.
        for (int i = 0; appServer == null; i++) {
            try {
                appServer = new AppServer(root, 9667);
            } catch (java.net.BindException e) { // another run on this machine may hold the port for a while
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
        appServer.start();
        return appServer;
    }

    // The app's server with the account anna / secret, and the settings that log in to it; returns
    // the server's folder.
    File account() throws Exception {
        File root = Files.createTempDirectory("srv").toFile();
        appServer(root).addUser("anna", "secret", "anna@example.org");
        // version_code is stored so the start treats these as current settings rather than older
        // ones.
        prefs("version_code", 1800, "server_host", "127.0.0.1", "user", "anna", "password", "secret");
        return root;
    }

    // The tile server (stubs/standin/TileServer) as the proxy of all http and https connections.
    void proxy() throws Exception {
        // Port 0 lets the system choose a free port; tileServer.port is then read back for the
        // proxy properties.
        tileServer = new TileServer(0);
        tileServer.start();
        for (String p : new String[] {"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "" + tileServer.port);
        }
        // The old factory is saved before it is replaced, so endRun can restore it. New HTTPS
        // connections then use the server's client context.
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tileServer.clientContext().getSocketFactory());
    }

    // Draws the map as Android would after an invalidate.
    void draw() {
        // createBitmap rejects a zero width or height, which the map has before layout, so each
        // side is at least 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, a.mapView.getWidth()), Math.max(1, a.mapView.getHeight()), Bitmap.Config.ARGB_8888);
        a.mapView.draw(new Canvas(b));
    }

    // Draws the map as Android would after each invalidate, while the loaders and the tile
    // fetches run, until done (or 15 s).
    void settle(BooleanSupplier done) {
        // 150 rounds of 100 ms is about 15 s. It returns as soon as done holds; unlike waitFor, it
        // does not fail when time runs out.
        for (int i = 0; i < 150; i++) {
            pump(0);
            draw();
            if (done.getAsBoolean()) return;
            sleep(100);
        }
    }

    static int[] pngSize(File f) throws Exception {
        // A PNG keeps width and height as big-endian ints at bytes 16 and 20, in the IHDR chunk;
        // ByteBuffer reads big-endian by default.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
        return new int[] {b.getInt(16), b.getInt(20)};
    }

    // The context menu a row opened: the last shown dialog with a list (a job's own dialog may
    // have come up after it).
    static AlertDialog contextMenu() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back, so a later list dialog takes precedence over an
        // earlier one.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && ((AlertDialog) shown.get(i)).getListView() != null)
                return (AlertDialog) shown.get(i);
        return null;
    }

    // The item of the popup menu a button opens.
    void menu(View button, String item) {
        button.performClick();
        pump(0);
        // The latest popup's content is taken as its ListView; every row whose text equals item is
        // clicked.
        android.widget.ListView list = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        }
        pump(0);
    }
}
