package support;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import app.ble.SensorScanDialog;
import app.dialog.DialogBuilder;
import app.dialog.ItemPopupMenu;
import app.dialog.ProgressDialogView;
import app.map.BaseMapView;
import app.task.TypedTask;

import com.cyratia.service.GpsService;
import com.cyratia.stracks.sTracksActivity;

import compat.NotificationCompatFactory;

import data.WayPoint;

import java.io.File;

/**
 * The activity's popup menus by kind: 0 the main menu (items added by initNavigationMenu), 1 the map
 * tile sources, the tile download dialog and the SRTM3 tile mode, 2 the waypoints to centre the map
 * on (search), 3 the developer tools.
 */
public final class MenuBuilder extends ItemPopupMenu {

    public final sTracksActivity owner;
    public final int kind;

    public MenuBuilder(sTracksActivity owner, Context context, int kind) {
        super(context);
        this.owner = owner;
        this.kind = kind;
        switch (kind) {
            case 1:
                for (int i = 0; i < BaseMapView.TILE_SOURCE_NAMES.length; i++) {
                    addItem(BaseMapView.TILE_SOURCE_NAMES[i], 0, i);
                }
                addItem("Download Tiles", 0, 100);
                addItem("SRTM3 Tiles", 0, 101);
                break;
            case 2:
                for (int i = 0; i < owner.numWaypoints; i++) {
                    addItem(owner.waypoints[i].name, 0, i);
                }
                break;
            case 3:
                addItem("Crash Test", 0, 1);
                addItem("GPS Player", 0, 2);
                addItem("GPS Player Stop", 0, 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(View v, int pos, int ID) {
        sTracksActivity a = owner;
        switch (kind) {
            case 0:
                mainItem(ID);
                break;
            case 1: {
                if (ID == 100) {
                    new TileDownloadState(a).show();
                    break;
                }
                if (ID == 101) {
                    // SRTM3 tile selection: a tap or long press on the map fetches that tile
                    a.setTileMode(!a.tileMode);
                    a.updateCurrentLayout();
                    break;
                }
                String source = BaseMapView.TILE_SOURCE_NAMES[ID];
                a.mapTileSource = source;
                a.setMapType(source);
                a.writeConfig(false);
                a.updateCurrentLayout();
                break;
            }
            case 2: {
                Location location = (Location) a.waypoints[ID].location;
                a.mapView.following = false;
                a.mapView.setCenter(location.getLatitude(), location.getLongitude());
                a.mapView.postInvalidate();
                break;
            }
            case 3:
                developerItem(ID);
                break;
            default:
                break;
        }
    }

    // the main menu, by the ids of initNavigationMenu
    public void mainItem(int ID) {
        sTracksActivity a = owner;
        switch (ID) {
            case 2:
                a.startWayPointMap("Home", false);
                break;
            case 6: {
                // while recording the exit finishes the track: asked first
                if (a.trackActive) {
                    DialogBuilder dialog = new DialogBuilder(a, a.finishTitle);
                    dialog.message = a.confirmMessage;
                    dialog.setNegativeButton(a.okLabel, new ClickListener(a, 11));
                    dialog.setPositiveButton(a.cancelLabel, null);
                    dialog.showDialog(false);
                    break;
                }
                a.exitApp();
                break;
            }
            case 8: {
                MenuBuilder menu = new MenuBuilder(a, a, 3);
                menu.anchor = anchor;
                menu.show(0, 0, 0);
                break;
            }
            case 9:
                a.startHelpWebView("help.html");
                break;
            case 10:
                a.openSettings();
                break;
            case 11:
                a.startTrackList();
                break;
            case 12:
                a.startCourseList(null);
                break;
            case 13:
                a.showAntDialog();
                break;
            case 14:
                new SensorScanDialog(a, "all").show();
                break;
            case 15:
                a.showAccountDialog();
                break;
            case 16:
                a.startWayPointList();
                break;
            case 17:
                a.startFileViewer(a.releaseNotesFile);
                break;
            case 18:
                a.startFileExplorer(a.programFolder);
                break;
            default:
                break;
        }
    }

    public void developerItem(int ID) {
        sTracksActivity a = owner;
        switch (ID) {
            case 1: {
                // the service is made to crash, then the app closes (TypedTask kind 2)
                ProgressDialogView dialog = new ProgressDialogView(a);
                dialog.setMessage("Crash Test");
                dialog.show();
                new TypedTask(a, dialog, 2).startWorker();
                break;
            }
            case 2: {
                // replays the newest track of the Tracks folder as the phone's GPS
                File newest = null;
                File[] files = a.trackFolder.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isFile() && (newest == null || files[i].lastModified() > newest.lastModified())) {
                        newest = files[i];
                    }
                }
                if (newest == null) {
                    a.showToast("No track.");
                    break;
                }
                Intent intent = new Intent(a, GpsService.class);
                intent.putExtra("cmd", "play");
                intent.putExtra("file", newest.getPath());
                NotificationCompatFactory.startForegroundService(a, intent);
                break;
            }
            case 3: {
                Intent intent = new Intent(a, GpsService.class);
                intent.putExtra("cmd", "stop");
                NotificationCompatFactory.startForegroundService(a, intent);
                break;
            }
            default:
                break;
        }
    }
}
