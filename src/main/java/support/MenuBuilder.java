/*
 * One popup menu class serves four menus. The constructor adds the items for kinds 1 to 3, and
 * onItemSelected dispatches on kind, handing the main and developer menus to mainItem and
 * developerItem. For tile sources and waypoints, the item id is the index into the array the menu
 * was built from, and 100 and 101 are reserved for the two extra tile entries. Selection therefore
 * indexes the same arrays the constructor read, and kind 0 adds no items here.
 */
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
                // The item id is the array index, so TILE_SOURCE_NAMES[ID] returns the chosen
                // name. Ids 100 and 101 stay distinct only while there are fewer than 100 sources.
                for (int i = 0; i < BaseMapView.TILE_SOURCE_NAMES.length; i++) {
                    addItem(BaseMapView.TILE_SOURCE_NAMES[i], 0, i);
                }
                addItem("Download Tiles", 0, 100);
                addItem("SRTM3 Tiles", 0, 101);
                break;
            case 2:
                // Only the first numWaypoints entries are listed. A selection uses its index
                // against the waypoints array as it is at that moment.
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
        switch (kind) {
            case 0:
                mainItem(ID);
                break;
            case 1: {
                // The two special ids are handled before the source lookup, which would index past
                // the array for 100 or 101.
                if (ID == 100) {
                    new TileDownloadState(owner).show();
                    break;
                }
                if (ID == 101) {
                    // SRTM3 tile selection: a tap or long press on the map fetches that tile
                    owner.setTileMode(!owner.tileMode);
                    owner.updateCurrentLayout();
                    break;
                }
                String source = BaseMapView.TILE_SOURCE_NAMES[ID];
                owner.mapTileSource = source;
                owner.setMapType(source);
                // The source is stored, applied to the map and saved with writeConfig before the
                // page is redrawn.
                owner.writeConfig(false);
                owner.updateCurrentLayout();
                break;
            }
            case 2: {
                Location location = owner.waypoints[ID].location;
                // Following is cleared before centring, as a drag does, so the map counts as moved
                // by the user.
                owner.mapView.following = false;
                owner.mapView.setCenter(location.getLatitude(), location.getLongitude());
                owner.mapView.postInvalidate();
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
        switch (ID) {
            case 2:
                owner.startWayPointMap("Home", false);
                break;
            case 6: {
                // while recording the exit finishes the track: asked first
                if (owner.trackActive) {
                    // While a track is active, exiting waits for this dialog. Its OK is
                    // ClickListener kind 11, which calls exitApp; Cancel has no listener.
                    DialogBuilder dialog = new DialogBuilder(owner, owner.finishTitle);
                    dialog.message = owner.confirmMessage;
                    // OK is on the negative button and Cancel on the positive one, so the labels,
                    // not the button roles, define what each does.
                    dialog.setNegativeButton(owner.okLabel, new ClickListener(owner, 11));
                    dialog.setPositiveButton(owner.cancelLabel, null);
                    dialog.showDialog(false);
                    break;
                }
                owner.exitApp();
                break;
            }
            case 8: {
                MenuBuilder menu = new MenuBuilder(owner, owner, 3);
                // The developer submenu opens at the same anchor as the main menu.
                menu.anchor = anchor;
                menu.show(0, 0, 0);
                break;
            }
            case 9:
                owner.startHelpWebView("help.html");
                break;
            case 10:
                owner.openSettings();
                break;
            case 11:
                owner.startTrackList();
                break;
            case 12:
                owner.startCourseList(null);
                break;
            case 13:
                owner.showAntDialog();
                break;
            case 14:
                new SensorScanDialog(owner, "all").show();
                break;
            case 15:
                owner.showAccountDialog();
                break;
            case 16:
                owner.startWayPointList();
                break;
            case 17:
                owner.startFileViewer(owner.releaseNotesFile);
                break;
            case 18:
                owner.startFileExplorer(owner.programFolder);
                break;
            default:
                break;
        }
    }

    public void developerItem(int ID) {
        switch (ID) {
            case 1: {
                // the service is made to crash, then the app closes (TypedTask kind 2)
                ProgressDialogView dialog = new ProgressDialogView(owner);
                dialog.setMessage("Crash Test");
                dialog.show();
                new TypedTask(owner, dialog, 2).startWorker();
                break;
            }
            case 2: {
                // replays the newest track of the Tracks folder as the phone's GPS
                File newest = null;
                // listFiles returns null for a missing or unreadable folder. The loop condition
                // covers that case, and no track is found.
                File[] files = owner.trackFolder.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    // Only plain files count, and the newest is the one with the greatest
                    // modification time. On a tie, the first one listed is kept.
                    if (files[i].isFile() && (newest == null || files[i].lastModified() > newest.lastModified())) {
                        newest = files[i];
                    }
                }
                // An empty folder ends with a toast, so the service is never asked to play without
                // a file.
                if (newest == null) {
                    owner.showToast("No track.");
                    break;
                }
                Intent intent = new Intent(owner, GpsService.class);
                intent.putExtra("cmd", "play");
                intent.putExtra("file", newest.getPath());
                // The player is driven through start intents whose cmd extra is "play" with a file
                // path, or "stop" below.
                NotificationCompatFactory.startForegroundService(owner, intent);
                break;
            }
            case 3: {
                Intent intent = new Intent(owner, GpsService.class);
                intent.putExtra("cmd", "stop");
                NotificationCompatFactory.startForegroundService(owner, intent);
                break;
            }
            default:
                break;
        }
    }
}
