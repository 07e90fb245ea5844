/*
 * Runs a background job picked by taskType, which also fixes the types that target and argument
 * are cast to. The jobs hand a file to a FileHandler, prefetch radar tiles for the visible area
 * behind a progress dialog, send a crash command and close the activity, or upload a crash report
 * over a session. Others run Strava requests, start a waypoint file transfer, or write a Bluetooth
 * LE characteristic and wait for it to be confirmed. The radar job drives its dialog mostly
 * through ProgressRunnable, MessageRunnable and DispatchRunnable posted to the map view's handler.
 */
package app.task;

import app.common.FileHandler;
import app.util.TextUtils;
import support.StravaClient;
import app.dialog.DispatchRunnable;
import app.dialog.FieldValue;
import app.dialog.ProgressDialogView;
import app.map.BaseMapView;
import app.map.MessageRunnable;
import app.map.ProgressRunnable;
import app.net.HttpDownload;
import net.BackgroundTask;
import ui.MessageDialog;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.share.activity.FileTransferTask;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.stracks.sTracksBasic;

import java.io.File;
import java.util.Date;

public final class TypedTask extends FieldValue {
    public final int taskType;
    public final Object target;
    public final Object argument;

    public TypedTask(Object target, Object argument, int taskType) {
        super(1);
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void reset() {
        BaseMapView mapView;

        switch (taskType) {
            case 0:
                ((FileHandler) target).handle((File) argument, null);
                break;

            case 1:

                mapView = (BaseMapView) target;

                int zoom = mapView.zoomLevel;
                String radarFolder = mapView.cacheFolder.getPath() + "/Radar";

                // The tile grid is centred on the map centre: a centre tile of 100 with tilesX 5
                // starts x at 98 and covers 98 to 102.
                long x = mapView.projection.lonToTileX(mapView.centerLon) - mapView.tilesX / 2;
                long y = mapView.projection.latToTileY(mapView.centerLat) - mapView.tilesY / 2;

                // Drops a minute and rounds down to a 10-minute step: at 1,000,000 s, 999,940 /
                // 600 is 1666, so tNow is 999,600.
                long tNow  = 10 * 60 * ((System.currentTimeMillis() / 1000 - 60) / (10 * 60));
                // With 4 radar frames, tLast = tNow - 1800, so frames fall at tNow-1800, -1200, -600
                // and tNow.
                long tLast = tNow - (mapView.radarFrames - 1) * 10 * 60;

                int counter = 0;
                int tiles = 0;

                for (int i = 0; i < mapView.radarFrames; i++) {
                    long tStamp = tLast + i * (10 * 60);

                    for (int io = 0; io < mapView.tilesX; io++) {
                        for (int jo = 0; jo < mapView.tilesY; jo++) {
                            long xTile = x + io;
                            long yTile = y + jo;

                            // Tiles outside the projection's tile range are neither counted nor
                            // fetched.
                            if (xTile >= 0 && xTile < mapView.projection.tileCount() &&
                                    yTile >= 0 && yTile < mapView.projection.tileCount()) {

                                String tilePath = radarFolder + "/" + tStamp + BaseMapView.format("/%d/%d.%d.png", zoom, xTile, yTile);
                                tiles++;

                                // counter only tells whether any frame tile is missing; when it
                                // stays 0, no download or dialog happens.
                                if (!new File(tilePath).exists()) {
                                    counter++;
                                }
                            }
                        }
                    }
                }

                boolean ok = true;

                if (counter != 0) {
                    ProgressDialogView progress = (ProgressDialogView) argument;
                    // the bar counts every tile of every frame, cached or not
                    progress.setMax(tiles);
                    // Kind 2 shows the dialog on the handler thread. This thread then polls
                    // isShowing every 50 ms for up to 500 ms, and goes on either way.
                    mapView.handler.post(new ProgressRunnable(progress, 2));

                    int t = 0;
                    while (t < 500 && !progress.isShowing()) {
                        FieldValue.pause(50);
                        t += 50;
                    }
                    if (!progress.isShowing()) {
                        mapView.showToast("ProgressBar: open failed.");
                    }

                    zoom = mapView.zoomLevel;
                    radarFolder = mapView.cacheFolder.getPath() + "/Radar";

                    x = mapView.projection.lonToTileX(mapView.centerLon) - mapView.tilesX / 2;
                    y = mapView.projection.latToTileY(mapView.centerLat) - mapView.tilesY / 2;

                    // Here tNow is counted in 10-minute steps rather than seconds, so endDate
                    // multiplies it back to milliseconds and tLast is rebuilt in seconds as in the
                    // counting pass.
                    tNow = (System.currentTimeMillis() / 1000 - 60) / (10 * 60);
                    Date endDate = new Date(tNow * 10 * 60 * 1000);
                    tLast = 10 * 60 * tNow - (mapView.radarFrames - 1) * 10 * 60;

                    String startTime = TextUtils.formatDate("HH:mm", new Date(tLast * 1000));
                    String endTime = TextUtils.formatDate("HH:mm", endDate);

                    mapView.handler.post(new MessageRunnable(progress, startTime, endTime));
                    progress.setMessage("Radar  " + startTime + " -- " + endTime);

                    download:
                    for (int i = 0; i < mapView.radarFrames; i++) {
                        long tStamp = tLast + i * (10 * 60);

                        for (int io = 0; io < mapView.tilesX; io++) {
                            for (int jo = 0; jo < mapView.tilesY; jo++) {
                                long xTile = x + io;
                                long yTile = y + jo;

                                if (xTile >= 0 && xTile < mapView.projection.tileCount() &&
                                        yTile >= 0 && yTile < mapView.projection.tileCount()) {

                                    String tilePath = radarFolder + "/" + tStamp + BaseMapView.format("/%d/%d.%d.png", zoom, xTile, yTile);

                                    File file = new File(tilePath);
                                    // One increment is posted for every in-range tile, cached or
                                    // not, matching the max set from tiles.
                                    mapView.handler.post(new ProgressRunnable(progress, 0));
                                    // A dialog that is no longer showing, as after a cancel, ends
                                    // all three loops at once through the download label, with ok
                                    // false.
                                    if (!progress.isShowing()) {
                                        mapView.showToast("Download canceled.");
                                        ok = false;
                                        break download;
                                    }

                                    if (!file.exists()) {
                                        file.getParentFile().mkdirs();

                                        // The URL joins radarUrl, frame time, tile size, zoom, x,
                                        // y, colour scheme and smooth setting. A failed download
                                        // deletes its file, so the next counting pass sees that
                                        // tile as missing again.
                                        String url = BaseMapView.format(mapView.radarUrl + tStamp + "/" + mapView.radarTileSize + "/%d/%d/%d/" + mapView.radarColorScheme + "/" + mapView.radarSmooth + "_0.png", zoom, xTile, yTile);
                                        HttpDownload task = new HttpDownload(url, 1000);

                                        if (mapView.userAgent != null) {
                                            task.userAgent = mapView.userAgent;
                                        }

                                        if (!task.download(file)) {
                                            file.delete();
                                            mapView.log("HTTP Error: " + task.errorMessage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // After 1.5 s the dialog is dismissed on both the finished and the cancelled
                    // path.
                    FieldValue.pause(1500);
                    progress.dismiss();
                }
                else {
                    mapView.showToast("Tiles complete");
                }
                // On cancel the radar shows the current frame again, as at the end of the playback.
                // On success the follow-up is posted to the handler thread.
                if (!ok) {
                    mapView.setRadarTime(0);
                    mapView.updateOverlayText();
                } else {
                    mapView.handler.post(new DispatchRunnable(2, this));
                }
                break;

            case 2:
                FieldValue.pause(2 * 1000);

                sTracksBasic basic = (sTracksBasic) target;
                basic.sendServiceCommand("crash", "", null);

                ProgressDialogView dialog = (ProgressDialogView) argument;
                dialog.dismiss();

                FieldValue.pause(1000);
                basic.finishAndRemoveTask();
                break;

            case 3:
                BackgroundTask uploadTask = (BackgroundTask) argument;

                // Only a run result of 0 goes on to the session exchange: put-crash, the file, one
                // reply line, then exit and close.
                if (uploadTask.run() == 0) {
                    sTracksBasic basicActivity = (sTracksBasic) target;

                    File crashReportFile = basicActivity.crashReportFile;
                    uploadTask.log("send crash report");

                    uploadTask.session.send("put-crash");

                    uploadTask.session.sendFile(crashReportFile);

                    uploadTask.result = uploadTask.session.readLine();
                    uploadTask.log("success = " + uploadTask.result);

                    uploadTask.session.send("exit");
                    uploadTask.log("disconnect");
                    uploadTask.session.close();
                    uploadTask.session = null;

                    // The report file is moved to the sent name only on an ok reply, so any other
                    // reply leaves it in place.
                    if (uploadTask.result.equals("ok")) {
                        basicActivity.crashReportFile.renameTo(basicActivity.sentCrashReportFile);
                    }
                }
                break;

            case 4:
                ((StravaClient) target).request((String) argument, null,  null);
                break;

            case 5:
                // argument is the Strava activity id, appended to the activities endpoint for the
                // DELETE.
                TrackListActivity activity = (TrackListActivity) target;
                String activityId = (String) argument;
                activity.webClient.request(null, "https://www.strava.com/api/v3/activities/"+activityId, "DELETE");
                // A null response is the only failure reported; the busy flag is cleared and the
                // list refreshed either way.
                if (activity.webClient.response == null) {
                    activity.showMessage("Strava Delete", "Something went wrong.");
                }
                activity.setBusy(false);
                activity.updateList(2, false);
                break;

            case 6:
                WayPointListActivity wayPointList = ((MessageDialog) target).activity;
                // The transfer gets the fixed tmp.wpt file in the list's data folder and the
                // caller's progress dialog.
                File file = new File(wayPointList.dataFolder, "tmp.wpt");
                ProgressDialogView localProgress = (ProgressDialogView) argument;
                new FileTransferTask(wayPointList, file, localProgress, 5).startWorker();
                break;

            default:
                // retry the write up to ten times, then poll until characteristicWritten is set
                BluetoothLeService service = (BluetoothLeService) target;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) argument;
                // Both fields are reset first, so the poll below waits for characteristicWritten to
                // become true after this write.
                service.characteristicWritten = false;
                service.characteristicWaits = 0;

                int retry = 0;
                // This is the first write plus up to ten retries 250 ms apart. The eleventh
                // failure breaks out, and the poll below still runs.
                while (!service.gatt.writeCharacteristic(characteristic)) {
                    retry++;
                    if (retry > 10) break;
                    service.log("write failed " + retry);
                    FieldValue.pause(250);
                }
                // Polls up to 100 times at 500 ms, so a write with no confirmation is given up on
                // after about 50 s.
                while (!service.characteristicWritten && service.characteristicWaits < 100) {
                    service.characteristicWaits++;
                    FieldValue.pause(500);
                }
                if (!service.characteristicWritten) {
                    service.log("WRITE_CHARACTERISTIC FAILED");
                }
                break;
        }
    }
}
