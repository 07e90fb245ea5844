/*
 * Runs one background job chosen by kind on the target object: reset() casts target to the type
 * that kind expects and does the work there. Most jobs pause or do blocking work such as server
 * sessions, HTTP tile downloads, Bluetooth calls or elevation lookups, then hand results back by
 * posting runnables to a handler or through runOnUiThread. Server jobs share one pattern:
 * BackgroundTask.run() returns 0 once a session is open, then commands are sent and replies read,
 * and end or exit is sent before the session is closed and nulled. A target whose type does not
 * match kind fails with ClassCastException.
 */
package com.cyratia.share.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;

import app.dialog.DialogBuilder;
import app.dialog.DispatchRunnable;
import app.dialog.FieldValue;
import app.dialog.ProgressDialogView;
import dialog.ProgressPopup;
import app.map.CancelListener;
import app.map.MessageRunnable;
import app.map.ProgressRunnable;
import app.map.BaseMapView;
import app.util.TextUtils;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.stracks.sTracksAccount;
import com.cyratia.stracks.sTracksConfig;
import com.cyratia.stracks.sTracksDialog;
import com.cyratia.stracks.sTracksInit;
import com.cyratia.stracks.sTracksLayout;
import com.cyratia.stracks.sTracksRoot;
import com.cyratia.stracks.sTracksTrack;

import support.ClickListener;
import support.DialogPostRunnable;
import com.cyratia.share.activity.DismissListener;
import support.MapTileView;
import support.PairHolder;
import app.track.TapListener;
import app.track.TapDetector;
import support.StatusRunnable;
import support.StravaClient;
import support.StringUtil;
import support.TileDownloadState;
import support.TileProgressRunnable;
import support.UiPostRunnable;

import ble.ServiceHolder;

import jobs.WayPointExportJob;
import jobs.WayPointFormatter;

import net.BackgroundTask;

import app.net.HttpDownload;
import net.TrackRequest;

import sensor.GpsPlaybackTask;
import gps.GpsPlayer;
import sensor.SensorConnection;

import update.UpdateRunnable;

import java.io.File;
import java.util.Date;

/**
 * kind and target are fixed at construction, and each case below casts target to one specific
 * type, so callers must pair them exactly.
 */
public final class WorkerTask extends FieldValue {

    public WorkerTask(int kind,Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void reset() {
        Object instance = this.target;
        WebViewActivity1 wv_activity;
        // Kinds 0 to 21 have their own cases; any other value, including negative ones, falls to
        // the default Bluetooth GATT connect.
        switch (this.kind) {
            case 0:

                // The target is a BrowserWebViewClient whose activity is a WebViewActivity1; the
                // spinner is hidden through runOnUiThread because views may only be touched on the
                // UI thread.
                wv_activity = (WebViewActivity1)
                    ((BrowserWebViewClient)instance).activity;
                wv_activity.runOnUiThread(
                    new PageRunnable(wv_activity)
                );
                return;

            case 1:

                // Waits one second, then posts a DispatchRunnable of kind 3 carrying this task to
                // the tap detector's handler, so the follow-up runs on that handler's thread.
                pause(1000);
                ((TapListener)instance).detector.handler.post(
                    new DispatchRunnable(3, this)
                );
                return;

            case 2:

                // Same as kind 1, but the target is a CancelListener whose target field holds the
                // TapDetector, and the posted dispatch kind is 4.
                pause(1000);
                ((TapDetector)
                    ((CancelListener)instance).target).handler.post(
                    new DispatchRunnable(4, this)
                );
                return;

            case 3:

                // Generate new password
                BookmarkClickListener generate_pw_listener
                    = (BookmarkClickListener)instance;
                BackgroundTask task;
                // first holds the BackgroundTask and second the sTracksAccount screen that shows
                // the outcome; a non-zero run() leaves the reason in message, which is shown as an
                // error status.
                if (
                    ((BackgroundTask)generate_pw_listener.first).run()
                    == 0
                ) {

                    task = (BackgroundTask)generate_pw_listener.first;
                    task.log("client: create password");
                    task.session.send("create-passwd");
                    // The reply to create-passwd is read but not inspected; success is reported as
                    // soon as the exchange finishes.
                    task.session.readReply();
                    task.session.send("ok");
                    task.session.send("exit");
                    task.log("disconnect");
                    task.session.close();
                    task.session = null;

                    sTracksAccount account_activity
                        = (sTracksAccount)generate_pw_listener.second;
                    account_activity.showStatus(
                        account_activity.newPasswordText,
                        false
                    );
                } else ((sTracksAccount)generate_pw_listener.second).showStatus(((BackgroundTask)generate_pw_listener.first).message, true);
                return;

            case 4:

                // Send password to email address
                String email;
                BookmarkClickListener send_pw_listener
                    = (BookmarkClickListener)instance;
                // The address is trimmed and lower-cased, e.g. " ABC " becomes "abc"; an address
                // of only spaces counts as empty.
                email = ((EditText)send_pw_listener.first).getText()
                    .toString().trim().toLowerCase();
                sTracksAccount account
                    = (sTracksAccount)send_pw_listener.second;
                if ( email.equals("") ) {

                    account.showStatus(
                        account.emailMissingText, false
                    );
                } else {
                    // A fresh BackgroundTask is configured here with the typed address and the
                    // account's user name and server host, rather than reusing an existing one.
                    task = new BackgroundTask(account,
                        account,
                        account.versionNumber,
                        0
                    );
                    task.user = account.userName;
                    task.port = 9667;
                    task.host = account.serverHost;
                    task.address = email;
                    task.password = "no_check";
                    // response_txt stays empty when the connection fails or the server sends an
                    // empty line, and in both cases no dialog is shown.
                    String response_txt = "";

                    if (task.run() == 0) {
                        task.session.send("send-email");
                        task.session.readReply();
                        task.session.send("ok");
                        // The server answers with a line of text, which the dialog shows as the
                        // address the password is sent to.
                        response_txt = task.session.readLine();
                        task.session.send("exit");
                        task.session.close();
                        task.session = null;
                    } else account.showStatus(task.message, true);
                    if ( !response_txt.equals("") ) {

                        DialogBuilder dialog = new DialogBuilder(
                            account, "sTracks");
                        // The message text is chosen by account.language: German only when it
                        // equals "Deutsch", and English for every other value.
                        dialog.message = account.language.equals("Deutsch")
                            ? StringUtil.join(StringUtil.join(StringUtil.join(
                                "Ein neues Passwort wird an folgende "
                                + "Adresse gesendet:\n\n"
                                + response_txt + "\n", "\n"),
                                "Bitte sobald wie moeglich durch "),
                                "ein eigenes Passwort ersetzen.\n")
                            : StringUtil.join(StringUtil.join(StringUtil.join(
                                "A new password will be sent by email to\n\n"
                                + response_txt + "\n", "\n"),
                                "Please replace it as soon as "),
                                "possible by a new password.\n");
                        dialog.setPositiveButton(
                            account.okLabel,
                            new BookmarkClickListener(account, task, 1)
                        );
                        dialog.setNegativeButton(account.cancelLabel, null);
                        dialog.dismissListener = new DismissListener(0);
                        // The dialog is not shown directly here; DialogPostRunnable shows it from
                        // account.handler's thread.
                        account.handler.post(
                            new DialogPostRunnable(dialog, 0)
                        );
                    }
                }
                return;

            case 5:

                // fetchTokens fills this array in place; indexes 0 and 1 are joined with a space
                // into stravaUser, e.g. "A" and "B" give "A B". Index 2 is not read here.
                String[] athleteNames = {"", "", ""};
                sTracksConfig configure_activity = (sTracksConfig)instance;

                // The token fetch runs only when a non-empty refresh token exists; without one,
                // the names stay empty but the UI runnable is still posted.
                if (
                    configure_activity.stravaRefreshToken != null
                    && !configure_activity.stravaRefreshToken.equals("")
                ) {
                    configure_activity.strava.fetchTokens(
                        athleteNames
                    );

                    if ( configure_activity.strava.error != null ) {

                        configure_activity.showErrorDialog(
                            "Strava Error",
                            configure_activity.strava.errorMessage
                        );
                    } else {
                        configure_activity.stravaUser = athleteNames[0]
                            + " " + athleteNames[1];

                        // writeConfig(true) runs only after a successful fetch; on error, only the
                        // error dialog is shown.
                        configure_activity.writeConfig(true);
                    }
                }
                // Posted on every path, so the UI side always receives the array, whether it was
                // filled or still holds empty strings.
                configure_activity.handler.post(
                    new UiPostRunnable(this, athleteNames, 1)
                );
                return;

            case 6:

                // Download the map tiles of every checked zoom level
                TileDownloadState tile_download_state = (TileDownloadState)
                    instance;
                // StatusRunnable 0 is posted before any download and StatusRunnable 1 after all
                // levels, bracketing the whole job on the UI thread.
                tile_download_state.dialog.runOnUiThread(
                    new StatusRunnable(this, 0)
                );

                int z;
                // download_stopped is set once the progress popup is found closed and is never
                // reset, so later checked levels skip their tile loops but still post their start
                // and restore the zoom.
                boolean download_stopped = false;
                // Zoom levels 0 to 18 inclusive are scanned, so checkBoxes and tileCounts need at
                // least 19 entries; a level is downloaded only when its checkbox exists and is
                // checked.
                for (z = 0; z <= 18; ++z) {

                    CheckBox check_box = tile_download_state.checkBoxes[z];
                    if ( 
                        check_box != null
                        && check_box.isChecked()
                    ) {
                        int downloaded = 0;
                        long lat_tile;
                        long lon_tile;

                        // tileCounts holds a precomputed count for each level; it is cast to int
                        // for the progress runnables.
                        final int tileCount = (int) tile_download_state.tileCounts[z];

                        tile_download_state.dialog
                            .runOnUiThread(
                                new TileProgressRunnable(this, tileCount, z, 1)
                            );

                        // The map view's owner must be an sTracksLayout; its progressPopup both
                        // shows progress and acts as the stop control.
                        final MapTileView map_tile_view = tile_download_state.dialog.mapView;

                        double[] lon_bounds = new double[2];
                        double[] lat_bounds = new double[2];
                        // getTileBounds fills index 0 and 1 of each array; below, lon_bounds[0]
                        // gives the smallest tile X, lat_bounds[1] the smallest tile Y and
                        // lat_bounds[0] the largest.
                        map_tile_view.getTileBounds(lat_bounds, lon_bounds);
                        sTracksLayout layout
                            = (sTracksLayout)map_tile_view.owner;
                        ProgressPopup progress_popup = layout.progressPopup;

                        if (
                            progress_popup != null
                            && progress_popup.isOpen()
                        ) {
                            layout.handler.post(
                                new TileProgressRunnable(
                                    map_tile_view,
                                    z,
                                    tileCount,
                                    2
                                )
                            );
                        }

                        // The projection is switched to level z so the tile conversions below use
                        // that level; after the level is done, it is switched back to the view's
                        // zoomLevel.
                        map_tile_view.projection.setZoom(z);
                        long minLonTile = map_tile_view
                            .projection.lonToTileX(lon_bounds[0]);
                        long maxLonTile = map_tile_view
                            .projection.lonToTileX(lon_bounds[1]);
                        long minLatTile = map_tile_view
                            .projection.latToTileY(lat_bounds[1]);
                        long maxLatTile = map_tile_view
                            .projection.latToTileY(lat_bounds[0]);
                        // Tile indexes are clamped to 0..tileCount()-1; e.g. with tileCount() of
                        // 8, a computed X of 9 becomes 7 and -1 becomes 0.
                        minLonTile = minLonTile < 0 ? 0 : minLonTile;
                        maxLonTile = maxLonTile >= map_tile_view
                            .projection.tileCount()
                            ? map_tile_view.projection.tileCount() - 1
                            : maxLonTile;
                        minLatTile = minLatTile < 0 ? 0 : minLatTile;
                        maxLatTile = maxLatTile >= map_tile_view
                            .projection.tileCount()
                            ? map_tile_view.projection.tileCount() - 1
                            : maxLatTile;

                        // Both loops also test download_stopped, so a closed popup ends the
                        // current level at once.
                        for (
                            lon_tile = minLonTile;
                            download_stopped == false
                            && lon_tile <= maxLonTile;
                            ++lon_tile
                        ) {
                            for (
                                lat_tile = minLatTile;
                                download_stopped == false
                                && lat_tile <= maxLatTile;
                                ++lat_tile
                            ) {
                                // The local path is z/x.y.png under tileRootPath; existing files
                                // are skipped, so a rerun only fetches tiles still missing.
                                String url_file_name = BaseMapView.format("%d/%d.%d.png",
                                    z, lon_tile, lat_tile);

                                // Server name prefix depends on the tile source
                                char serverPrefix = (char)('a' + (lon_tile + lat_tile) % 3);
                                if ( map_tile_view.tileSourceName.startsWith("GMap") )
                                    serverPrefix = (char)('0' + (lon_tile + lat_tile) % 4);
                                if ( map_tile_view.tileSourceName.startsWith("HERE") )
                                    serverPrefix = (char)('1' + (lon_tile + lat_tile) % 4);
                                if ( map_tile_view.tileSourceName.startsWith("XYZ") )
                                    serverPrefix = (char)('1' + (lon_tile + lat_tile) % 4);
                                // tileUrlFormat receives prefix, zoom, x and y in that order, so
                                // each source's format string must take its placeholders in that
                                // order.
                                final String url = BaseMapView.format(
                                    map_tile_view.tileUrlFormat,
                                    serverPrefix, z, lon_tile, lat_tile
                                );
                                File output_file = new File(
                                    map_tile_view.tileRootPath + "/"
                                    + url_file_name
                                );
                                if ( 
                                    !output_file.exists()
                                ) {
                                    // Parent directories are created first so download() can write
                                    // into a level or column directory that does not yet exist.
                                    output_file.getParentFile().mkdirs();

                                    HttpDownload tile_downloader = new
                                        HttpDownload(url, 10000);

                                    if (
                                        tile_downloader
                                            .download(
                                                output_file
                                            )
                                    ) {
                                        // downloaded counts only successful downloads within the
                                        // current level and restarts at 0 for each level.
                                        ++downloaded;
                                    }
                                    // The popup is reread after every missing tile, so closing it
                                    // is noticed between downloads; a closed or absent popup stops
                                    // the whole job.
                                    progress_popup = layout.progressPopup;
                                    if (
                                        progress_popup != null
                                        && progress_popup.isOpen()
                                    ) {
                                        // This post passes -1 where the level-start post passed z,
                                        // and the running downloaded count where that one passed
                                        // tileCount.
                                        layout.handler.post(
                                            new TileProgressRunnable(
                                                map_tile_view,
                                                -1,
                                                downloaded,
                                                2
                                            )
                                        );
                                    } else {
                                        map_tile_view.setTopLabel("stopped"
                                            , Color.BLACK);

                                        download_stopped = true;
                                    }
                                }
                            }
                        }
                        map_tile_view.projection.setZoom(
                            map_tile_view.zoomLevel
                        );
                    }
                }
                // After a one-second pause the map is refreshed, then the end status is posted.
                FieldValue.pause(1000);
                tile_download_state.dialog.refreshMap();
                    tile_download_state.dialog.runOnUiThread(
                        new StatusRunnable(this, 1)
                    );

                return;

            // The ClickListener's root owns the deviceManager: the user and app name are set
            // before fetch(), and UpdateRunnable is posted with false and -1.0f, unlike the true
            // variants kind 10 posts when it finds an update.
            case 7:

                ((ClickListener)instance).root.deviceManager.setUser(
                    ((ClickListener)instance).root.userName
                );
                ((ClickListener)instance).root.deviceManager.setAppName(

                    "stracks_devel"
                );
                ((ClickListener)instance).root.deviceManager.fetch();
                ((ClickListener)instance).root.deviceManager.handler.post(
                    new UpdateRunnable(
                        ((ClickListener)instance).root.deviceManager,
                        false,
                        -1.0f
                    )
                );
                return;

            // Opens the waypoint map for "Home" with false as the second argument; nothing is
            // waited for.
            case 8:

                ((ClickListener)instance).root.startWayPointMap(
                    "Home",
                    false
                );
                return;

            case 9:

                // The PairHolder carries the dialog to close in first and the sTracksDialog whose
                // Bluetooth adapter is cycled in second.
                PairHolder bt_reset_data = (PairHolder)instance;
                ((sTracksDialog)bt_reset_data.second).showStatus(
                    "Stopping Bluetooth",
                    false
                );
                // The adapter is disabled and re-enabled with two-second pauses around it, and the
                // dialog is closed one second after enable(); the pauses block the thread running
                // reset().
                FieldValue.pause(2000);
                sTracksDialog bt_dialog = (sTracksDialog)bt_reset_data.second;
                bt_dialog.bluetoothAdapter.disable();

                FieldValue.pause(2000);
                bt_dialog.showStatus(
                    "Resuming Bluetooth",
                    false
                );
                bt_dialog.bluetoothAdapter.enable();

                FieldValue.pause(1000);
                (
                    (DialogBuilder)bt_reset_data.first
                ).dismiss();
                return;

            case 10:

                // Update check: builds the query extras, fetches remote data when it is missing,
                // and decides on an update; otherwise it opens the release notes or a power-save
                // warning.
                sTracksInit init_activity = (sTracksInit)instance;
                init_activity.logMessage("");
                init_activity.logMessage("check_for_updates");
                // extraParams is rebuilt from empty on each run, so repeated checks do not pile up
                // parameters; e.g. with ANT on, device "D" and statusMessage "m", it ends as
                // "&ant=D&msg=m".
                init_activity.deviceManager.extraParams = "";

                if (
                    init_activity.antEnabled
                    && init_activity.antDevice != null
                ) {
                    String ant_param = "&ant=" + init_activity.antDevice;
                    init_activity.deviceManager.extraParams = StringUtil.concat(
                        new StringBuilder(),
                        init_activity.deviceManager.extraParams,
                        ant_param
                    );
                }

                String msg_param = "&msg=" + init_activity.statusMessage;
                init_activity.deviceManager.extraParams = StringUtil.concat(
                    new StringBuilder(),
                    init_activity.deviceManager.extraParams,
                    msg_param
                );

                // fetch() runs only while the version is still 0.0f; a second fetch() happens only
                // if remoteBuildTime is still empty afterwards.
                if (
                    init_activity.deviceManager
                        .remoteVersion == 0.0f
                ) {

                    init_activity.deviceManager.fetch();
                }
                float remote_version_number =
                    init_activity.deviceManager
                        .remoteVersion;

                if (
                    init_activity.deviceManager
                        .remoteBuildTime.equals("")
                ) {

                    init_activity.deviceManager.fetch();
                }
                String remote_version_date_text = 
                    init_activity.deviceManager
                        .remoteBuildTime;

                // Check for new version

                init_activity.logMessage(
                    "client_version = " + init_activity.versionNumber
                );
                init_activity.logMessage(
                    "remote_version = " + remote_version_number
                );
                init_activity.logMessage("");
                init_activity.logMessage(
                    "local_build_time  = " + TextUtils.formatDate("yyyy/MM/dd HH:mm:ss", new Date(init_activity.buildTime))
                );
                init_activity.logMessage(
                    "remote_build_time = " + remote_version_date_text
                );
                init_activity.logMessage("");

                // Without selfUpdate, no version comparison happens; only the log lines are
                // written, and the release notes or power-save step follows.
                if ( !sTracksRoot.selfUpdate ) {

                    init_activity.logMessage(
                        "No Software Update (play version)"
                    );
                    init_activity.logMessage("");
                } else {

                    if ( sTracksRoot.developerMode ) {

                        // Both sides use the zero-padded "yyyy/MM/dd HH:mm:ss" form, so string
                        // order equals time order, and a later remote build compares greater than
                        // 0.
                        if (
                            remote_version_date_text.compareTo(TextUtils.formatDate("yyyy/MM/dd HH:mm:ss", new Date(init_activity.buildTime)))
                                > 0
                        ) {
                            init_activity.logMessage("developer update");
                            // developerUpdate is set before the updater is posted, and the return
                            // skips the release notes and power-save steps.
                            init_activity.developerUpdate = true;
                            init_activity.deviceManager.handler.post(
                                new UpdateRunnable(init_activity.deviceManager, true, -1.0f)
                            );
                            return;
                        }
                    }
                    else {

                        // In the non-developer branch only the numeric version counts; an equal or
                        // lower remote version, including 0.0f after a failed fetch, leads on to
                        // the steps below.
                        if ( remote_version_number
                                > init_activity.versionNumber
                        ) {

                            init_activity.logMessage("update");
                            init_activity.deviceManager.handler.post(
                                new UpdateRunnable(init_activity.deviceManager,
                                    true, remote_version_number)
                            );
                            return;
                        }
                    }
                }

                // openReleaseNotes takes precedence: the power-save warning can only appear when
                // release notes are not opened.
                if ( init_activity.openReleaseNotes ) {
                    init_activity.startFileViewer(
                        init_activity
                            .releaseNotesFile
                    );
                }
                else {

                    PowerManager power_manager = (PowerManager)
                        init_activity.getSystemService(Context.POWER_SERVICE);
                    // In power-save mode, a German-only warning dialog is posted with its OK
                    // button wired to ClickListener kind 10.
                    if ( power_manager.isPowerSaveMode() ) {

                        DialogBuilder dialog = new DialogBuilder(init_activity,
                            "Energiesparmodus");
                        String dialog_message =
                            "Ein aktivierter Energiespar-\nmodus kann "
                            + "zu Problemen\nbei der Datenaufzeichnung"
                            + "\nf\u00fchren. Bitte deaktivieren\nSie den "
                            + "Energiesparmodus\nin den Systemeinstellungen"
                            + ".\n";
                        dialog.message = dialog_message;
                        dialog.setPositiveButton(
                            init_activity.okLabel,
                            new ClickListener(init_activity, 10)
                        );
                        dialog.setNegativeButton(init_activity.cancelLabel, null);
                        init_activity.handler.post(
                            new DialogPostRunnable(dialog, 1)
                        );
                    }
                }
                return;

            case 11:

                ((sTracksLayout)instance).tagText = "xxx";
                return;

            case 12:

                // Waits 2.5 seconds, then posts DispatchRunnable 15 with this task to the track
                // screen's handler.
                FieldValue.pause(2500);
                ((sTracksTrack)instance).handler.post(
                    new DispatchRunnable(15, this)
                );
                return;

            case 13:

                // Keeps the progress view visible for 1.5 seconds before dismissing it.
                FieldValue.pause(1500);
                ((ProgressDialogView)instance).dismiss();
                return;

            // Calls login with all three arguments null, whereas IntentHandler passes the
            // redirect's code, scope and state.
            case 14:

                ((StravaClient)instance).login(null, null, null);
                return;

            case 15:

                TrackListRequest track_list_request = (TrackListRequest)
                    instance;
                // The list screen is marked busy before connecting, and busy stays set until the
                // code below clears it.
                track_list_request.activity.setBusy(true);
                TrackListActivity track_list_activity = track_list_request.activity;
                // A new TrackRequest is set on the shared client before run(); a non-zero result
                // means no session, and the client's message is shown as an error.
                track_list_activity.client.setRequest(new TrackRequest());
                if (
                    track_list_activity.client.run() != 0
                ) {
                    track_list_activity.showError(
                        track_list_activity.client.message
                    );
                }
                else {

                    String track_name = track_list_request.trackName;
                    BackgroundTask client = track_list_activity.client;
                    boolean delete_result;
                    if ( track_list_activity.routeMode ) {

                        // Routes are deleted with a wildcard time
                        String route_name = track_name + " xx:xx";
                        client.log("client: delete " + route_name);
                        client.session.send("del-routes");
                        client.session.readReply();
                        client.session.send(route_name);
                        // The first readReply() result is ignored; the one read after the name
                        // decides delete_result.
                        delete_result = client.session.readReply();
                        client.log("success = " + delete_result);
                        client.session.send("end");
                        client.session.send("exit");
                        client.log("disconnect");
                        client.session.close();
                        client.session = null;
                    } else {

                        client.log("client: delete " + track_name);
                        client.session.send("del");
                        client.session.readReply();
                        client.session.send(track_name);
                        delete_result = client.session.readReply();
                        client.log("success = " + delete_result);
                        client.session.send("end");
                        client.session.send("exit");
                        client.log("disconnect");
                        client.session.close();
                        client.session = null;
                    }

                    // On success, updateList(1, false) is called; busy is cleared explicitly only
                    // on the failure path.
                    if ( delete_result ) {
                        track_list_activity.updateList(1, false);
                    }
                    else {

                        track_list_activity.showMessage(
                            "Track not found",
                            track_name
                        );
                        track_list_activity.setBusy(false);
                    }
                }
                return;

            case 16:

                FieldValue.pause(500);
                // The WayPointExportJob supplies the list screen, the progress object and the
                // output file.
                WayPointExportJob wp_export_job = (WayPointExportJob)instance;
                WayPointListActivity.logError("send_wp_files: format");
                wp_export_job.activity.handler.post(
                    new ProgressRunnable(
                        wp_export_job.progress,
                        2
                    )
                );
                WayPointFormatter wp_formatter = new WayPointFormatter(
                    wp_export_job.activity,
                    wp_export_job.progress,
                    0
                );
                // The formatter is set as the task's request before run(); setFile is called only
                // when run() returns 0.
                wp_export_job.activity.task.setRequest(wp_formatter);
                if (
                    wp_export_job.activity.task.run() != 0
                ) {
                    WayPointListActivity.logError(
                        wp_export_job.activity.task.message
                    );
                }
                else {

                    wp_export_job.activity.task.setFile(
                        wp_export_job.file
                    );
                }
                // DispatchRunnable 23 is posted after a one-second pause whether or not run()
                // succeeded.
                pause(1000);
                wp_export_job.activity.handler.post(
                    new DispatchRunnable(23, this)
                );
                return;

            case 17:

                // first is the waypoint file name, and second is the WayPointListActivity whose
                // task opens the session.
                PairHolder wp_delete_pair = (PairHolder)instance;
                (
                    (WayPointListActivity)wp_delete_pair.second
                ).task.setRequest(new TrackRequest());
                if (
                    ( (WayPointListActivity)wp_delete_pair.second
                        ).task.run() != 0
                ) {
                    WayPointListActivity.logError(
                        ((WayPointListActivity)wp_delete_pair.second
                            ).task.message
                    );
                }
                else {
                    // replace removes every ".wpt", e.g. "home.wpt" gives "home"; the stripped
                    // name is both sent and reported when the deletion fails.
                    String wp_file_name = ((String)wp_delete_pair.first)
                        .replace(".wpt", "");

                    BackgroundTask wp_delete_task = 
                        ((WayPointListActivity)wp_delete_pair.second).task;
                    wp_delete_task.session.send("del-waypoints");
                    wp_delete_task.session.readReply();
                    wp_delete_task.session.send(wp_file_name);
                    boolean delete_wp_success = 
                        wp_delete_task.session.readReply();
                    wp_delete_task.session.send("end");
                    wp_delete_task.session.send("exit");
                    wp_delete_task.session.close();
                    wp_delete_task.session = null;
                    
                    if ( !delete_wp_success ) {
                        ((WayPointListActivity)wp_delete_pair.second).handler
                            .post(
                                new MessageRunnable(
                                    (WayPointListActivity)wp_delete_pair.second,
                                    wp_file_name
                                )
                            );
                    }
                }
                return;

            case 18:

                // Retry the elevation lookup up to 10 times
                int i = 10;
                // -9999.0 marks no elevation; each try waits 500 ms first, so ten failures take at
                // least 5 seconds, and the loop stops at the first other value.
                double alt = -9999.0;
                WayPointMapActivity wp_map_activity = (WayPointMapActivity)instance;
                while (i > 0 && alt == -9999.0) {
                    --i;
                    pause(500);
                    alt = wp_map_activity.elevation.lookup(
                        wp_map_activity.location.getLatitude(),
                        wp_map_activity.location.getLongitude()
                    );
                }
                // The altitude is copied to both the location and the overlay, and
                // postInvalidate() requests a redraw, which Android allows from any thread.
                if ( alt != -9999.0 ) {
                    wp_map_activity.location.setAltitude(alt);
                    wp_map_activity.overlay.altitude = alt;
                    wp_map_activity.mapView.postInvalidate();
                }
                return;

            case 19:

                GpsPlayer gps_player = (GpsPlayer)instance;
                // Playback of playFile runs in its own GpsPlaybackTask, started by startWorker().
                new GpsPlaybackTask(gps_player, gps_player.playFile).startWorker();
                return;

            case 20:

                pause(1000);
                // After a one-second pause, the SensorConnection's queued GATT work is issued in
                // order: a pending read, then a pending notification, then the command write.
                ServiceHolder sink_holder = (ServiceHolder)instance;
                SensorConnection sink = (SensorConnection)sink_holder.sink;
                if (
                    sink.service == null
                ) {
                    sink.log(
                        "ACTION_SERVICES_DISCOVERED: btLeService = null"
                    );
                }
                else {
                    if (
                        sink.pendingRead != null
                    ) {

                        sink.service.readCharacteristic(
                            sink.pendingRead
                        );
                    }
                    if (
                        sink.pendingNotify != null
                    ) {

                        sink.service.enableNotification(
                            sink.pendingNotify
                        );
                    }
                    if (
                        sink.enabled
                        && sink.console != null
                    ) {
                        sink.writeCommand("0x0c");
                    }
                }
                return;

            case 21:

                pause(500);
                ServiceHolder connect_holder = (ServiceHolder)instance;
                SensorConnection connection = (SensorConnection)connect_holder.sink;
                // A null service counts as failure; otherwise connect() gets the address from the
                // holder and the connection's connectType, and its boolean result is only logged.
                if (
                    connection.service != null
                    && connection.service.connect(
                        (String)connect_holder.address,
                        connection.connectType
                    )
                ) {
                    connection.log(
                        "btLeService.connect("
                        + connection.deviceId
                        + "): OK "
                    );
                } else {
                    connection.log(
                        "btLeService.connect("
                        + connection.deviceId
                        + "): FAILED "
                    );
                }
                return;

            default:

                // Any kind not listed above lands here: after one second, connectGatt is called
                // with TRANSPORT_LE, which requests a low-energy link even on dual-mode devices,
                // and the returned BluetoothGatt is stored in gatt.
                pause(1000);
                BluetoothLeService ble_service = (BluetoothLeService)instance;
                ble_service.gatt = ble_service.device.connectGatt(
                    ble_service.getApplicationContext(),
                    ble_service.autoConnect,
                    ble_service.gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                );
        }
    }

    /**
     * Selects the case in reset(); it is fixed at construction.
     */
    public final int kind;

    /**
     * The object the chosen case casts and works on; its type must match kind.
     */
    public final Object target;
}
