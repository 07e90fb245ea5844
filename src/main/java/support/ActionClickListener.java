/*
 * Dispatches a tap by the kind fixed at construction: most kinds change one setting of the
 * activity or its map view and then call updateCurrentLayout() to redraw, others open a menu,
 * start a job or move the map. The bottom buttons depend on edit mode: there they step or confirm
 * the selected data field, otherwise they go to onButtonAction(). showSourceMenu(), stepField()
 * and extendBounds() serve these cases.
 */
package support;

import android.location.Location;
import android.view.View;

import app.dialog.ProgressDialogView;
import app.map.BaseMapView;
import app.map.CancelListener;
import app.task.TypedTask;

import com.cyratia.stracks.sTracksActivity;

import java.util.List;

import ui.DataFieldListener;

/**
 * Taps on the main screen's buttons, by kind: 0..2 the map's info text (tile source, or with the
 * radar on its animation), status text (follow the own position) and info icon (tile source),
 * 3 the altitude chart's source button, 4..11 zoom out / zoom in of the altitude, speed, heart rate
 * and power charts, 12 the right satellite chart, 13..15 the bottom buttons, 16..24 the map buttons
 * (weather, home, search, lock, orientation, map menu, zoom out, zoom in, zoom fit).
 */
public final class ActionClickListener implements View.OnClickListener {

    public final sTracksActivity activity;
    public final int kind;

    public ActionClickListener(sTracksActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // with the radar on the top label shows its time: the last radar frames are
                // downloaded and played (TypedTask kind 1)
                if (activity.mapView.radarMode) {
                    // With 10 frames the radar time becomes -9; the progress dialog's cancel
                    // listener is tied to the map view before the download job starts.
                    activity.mapView.setRadarTime(-(activity.mapView.radarFrames - 1));
                    ProgressDialogView progress = new ProgressDialogView(activity);
                    progress.cancelListener = new CancelListener(activity.mapView, progress, 0);
                    new TypedTask(activity.mapView, progress, 1).startWorker();
                    // The break skips the source menu while the radar is on.
                    break;
                }
                showSourceMenu(v);
                break;
            case 2:
            // Kind 21 opens the same source menu as kinds 0 and 2.
            case 21:
                showSourceMenu(v);
                break;
            case 1: {
                // back to the own position, the map follows it again
                Location location = activity.currentLocation != null ? activity.currentLocation : activity.lastKnownLocation;
                activity.mapView.following = true;
                if (location != null) {
                    activity.trackOverlay.setLocation(location, true);
                }
                activity.updateCurrentLayout();
                break;
            }
            case 3:
                // altitude source shown: -1 all, 0 gps, 1 srtm3, 2 baro
                activity.elevationSource = activity.elevationSource >= 2 ? -1 : activity.elevationSource + 1;
                activity.updateCurrentLayout();
                break;
            // The even kinds 4..10 scale by 0.5, the odd kinds 5..11 by 2.
            case 4:
            case 6:
            case 8:
            case 10:
                activity.scaleChart(0.5f);
                break;
            case 5:
            case 7:
            case 9:
            case 11:
                activity.scaleChart(2.0f);
                break;
            case 12:
                // the second constellation: 2 SBAS .. 6 Galileo (1 GPS is the left chart)
                activity.satelliteSystem = activity.satelliteSystem >= 6 || activity.satelliteSystem < 2 ? 2 : activity.satelliteSystem + 1;
                activity.updateCurrentLayout();
                break;
            case 13:
            case 15:
                if (activity.editMode) {
                    // Kind 13 steps back and 15 forward; outside edit mode they map to actions 0
                    // and 2, and kind 14 to 1.
                    stepField(kind == 13 ? -1 : 1);
                } else {
                    activity.onButtonAction(kind == 13 ? 0 : 2);
                }
                break;
            case 14:
                if (activity.editMode) {
                    // OK: the selection ends with edit mode
                    DataFieldListener selected = DataFieldListener.selected(activity, activity.currentLayout);
                    if (selected != null) {
                        // The highlight is removed before edit mode ends, so no field stays
                        // marked.
                        selected.setHighlighted(false);
                    }
                    activity.leaveEditMode();
                } else {
                    activity.onButtonAction(1);
                }
                break;
            case 16:
                activity.mapView.setRadarEnabled(!activity.mapView.radarMode);
                activity.updateCurrentLayout();
                break;
            case 17: {
                Location home = activity.homeLocation;
                if (home != null) {
                    // the map stays at home until it is told to follow again (status text)
                    activity.mapView.following = false;
                    // Centers on home while keeping the current rotation.
                    activity.mapView.animateTo(home.getLatitude(), home.getLongitude(), -1, activity.mapView.rotation);
                    activity.updateCurrentLayout();
                } else {
                    // no home position yet: the home waypoint is set on the waypoint map
                    activity.startWayPointMap("Home", false);
                }
                break;
            }
            case 18: {
                // waypoint search
                MenuBuilder menu = new MenuBuilder(activity, activity, 2);
                menu.anchor = v;
                // The menu is also kept in the activity's searchHelper, unlike the source menu.
                activity.searchHelper = menu;
                menu.show(1, -10, 2131492875);
                break;
            }
            case 19:
                if (activity.viewPager.locked) {
                    activity.unlockPager();
                } else {
                    activity.lockPager();
                }
                break;
            case 20:
                // Cycles the orientation modes 0, 1, 2.
                activity.setOrientationMode((activity.orientationMode + 1) % 3);
                break;
            case 22:
            case 23: {
                BaseMapView map = activity.mapView;
                // One zoom level out (22) or in (23) around the current center, rotation kept.
                map.animateTo(map.centerLat, map.centerLon, map.zoomLevel + (kind == 22 ? -1 : 1), map.rotation);
                break;
            }
            case 24: {
                // the recorded track and the course
                double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                extendBounds(bounds, activity.trackOverlay.trackPoints);
                extendBounds(bounds, activity.trackOverlay.coursePoints);
                // With no points in either list min stays above max and the map does not move; a
                // single point gives a box of zero size.
                if (bounds[0] <= bounds[2]) {
                    activity.mapView.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                break;
            }
            default:
                break;
        }
    }

    // the tile sources; the top label shows the current one
    public void showSourceMenu(View anchor) {
        MenuBuilder menu = new MenuBuilder(activity, activity, 1);
        menu.anchor = anchor;
        menu.show(0, 0, 0);
    }

    // edit mode: the selected field of the page gets the previous or next field type
    public void stepField(int step) {
        DataFieldListener selected = DataFieldListener.selected(activity, activity.currentLayout);
        // Nothing happens without a selected field.
        if (selected == null) {
            return;
        }
        int count = activity.fieldNames.length;
        int[] fields = activity.areaFields[selected.area];
        // Adding count keeps the sum non-negative for Java's %, so with 10 types field 0 stepped
        // back becomes (0 - 1 + 10) % 10 = 9, and 9 stepped forward becomes 0.
        fields[selected.index] = (fields[selected.index] + step + count) % count;
        // The area's field array is changed in place; updateFields() then refreshes that area.
        activity.updateFields(selected.area);
    }

    /**
     * Widens bounds in place over every location of the list; an empty list leaves it unchanged.
     */
    public static void extendBounds(double[] bounds, List<Location> points) {
        for (int i = 0; i < points.size(); i++) {
            Location p = points.get(i);
            bounds[0] = Math.min(bounds[0], p.getLatitude());
            bounds[1] = Math.min(bounds[1], p.getLongitude());
            bounds[2] = Math.max(bounds[2], p.getLatitude());
            bounds[3] = Math.max(bounds[3], p.getLongitude());
        }
    }
}
