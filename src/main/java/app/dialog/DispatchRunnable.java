/*
 * Runs one small UI action chosen by an integer kind, casting the shared target object to the type
 * that kind expects and acting on it. Callers build it with a kind and a target and post it to a
 * Handler or View, so the action runs later on that thread. Many kinds reach through the target's
 * fields to an owning activity, map view, list or dialog. Kind 2 reposts itself, and kind 13
 * queues a kind-12 instance that points back at it, so some work is chained. Any kind without its
 * own case, including negative ones, falls to the default, which expects a BrowserWebViewClient.
 */
package app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.map.BaseMapView;
import app.map.CancelListener;
import app.map.MapTimerTask;
import app.map.MessageRunnable;
import app.task.TypedTask;
import app.track.AccountCallback;
import core.CheckChangeListener;
import util.DialogCancelListener;
import app.track.DoubleTapRunnable;
import core.LoadTask;
import core.LogUploader;
import app.common.WayPointMapHost;
import app.common.PressHandler;
import app.track.SpinnerReset;
import app.track.TapDetector;
import app.track.TapListener;
import support.TileDownloadState;
import support.TrackOverlay;
import jobs.WayPointExportJob;
import app.ui.ProgressBarUpdate;
import app.ui.ProgressDialogUpdate;
import ui.ResetThread;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WayPointMapActivity;
import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.activity.BrowserWebViewClient;
import com.cyratia.share.activity.FileTransferTask;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.MessagePost;
import com.cyratia.stracks.sTracksAccount;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksLayout;
import com.cyratia.stracks.sTracksRoot;
import com.cyratia.stracks.sTracksTrack;
import com.cyratia.widgets.AutoRepeatButton;

/**
 * The kind fixes the type the target must have; a mismatch is not caught at construction and only
 * throws ClassCastException when run executes.
 */
public final class DispatchRunnable implements Runnable {

    final public Object target;
    final public int kind;

    public DispatchRunnable(int type, Object target) {
        this.kind = type;
        this.target = target;
    }

    @Override
    public final void run()
    {
        long sum;
        switch (kind) {

            // Restores the pressed row to the popup's backgroundColor, undoing the grey that
            // PressTouchListener sets on touch down; PressResetTask posts this kind one second
            // after the press.
            case 0:
                PressResetTask task = (PressResetTask) target;
                View view = (View)task.target;
                ItemPopupMenu popup = ((ItemPopupMenu)((PressTouchListener)task.owner).owner.menu);
                view.setBackgroundColor(popup.backgroundColor);
                break;

            case 1:
                ((BaseMapView)target).startFadeOut(0.0F);
                break;

            // While radarOffsetSteps is negative, this calls setRadarTime with that offset plus
            // one, clears lastTileX and lastTileY, redraws, and reposts itself after 1000 ms; the
            // chain stops on the first run that finds the field at zero or above.
            case 2:
                TypedTask radarTask = (TypedTask)target;
                BaseMapView map = ((BaseMapView)radarTask.target);
                if(map.radarOffsetSteps < 0) {
                    map.setRadarTime(map.radarOffsetSteps+1);
                    map.lastTileX=0;
                    map.lastTileY=0;
                    map.postInvalidate();
                    map.handler.postDelayed(this,1000);
                }
                break;

            // Kinds 3 and 4 both clear the detector's waiting flag before reporting a single tap
            // at the last recorded point; they differ only in how the detector is reached from the
            // WorkerTask's target.
            case 3:
                TapListener listener = ((TapListener)((WorkerTask)target).target);
                TapDetector detector = listener.detector;
                detector.waiting = false;
                detector.owner.onTap(detector.lastX, detector.lastY);
                break;

            case 4:
                TapDetector detector2 = (TapDetector) ((CancelListener)((WorkerTask)target).target).target;
                detector2.waiting = false;
                detector2.owner.onTap(detector2.lastX, detector2.lastY);
                break;

            // Resets the tap count so the next tap is counted from zero.
            case 5:
                TapDetector detector3 = (TapDetector) target;
                detector3.tapCount = 0;
                break;

            // Shows the login status on the account, refreshes it, and only then closes the
            // uploader's dialog.
            case 6:
                LogUploader uploader = (LogUploader) target;
                // For userName "x" this gives "'x'  logged in." with two spaces, because both
                // pieces add one.
                String text = "'" + (((sTracksAccount)((AccountCallback)uploader.owner).account)).userName + "' " + " logged in.";
                ((sTracksAccount)((AccountCallback)uploader.owner).account).showStatus(text,false);
                ((sTracksAccount)((AccountCallback)uploader.owner).account).refresh();
                ((DialogInterface)uploader.dialog).dismiss();
                break;

            case 7:
                FileTransferTask job = (FileTransferTask)target;
                ((ProgressDialogView)job.progressDialog).dismiss();
                break;

            // Mode 0 builds and fills the views, and hides fileView when dataFile does not exist
            // on disk; any other mode calls reload(false) instead.
            case 8:
                FileViewerActivity activity = (FileViewerActivity) target;
                if(activity.mode == 0)
                {
                    activity.prepareViews();
                    activity.updateViews();
                    if(!activity.dataFile.exists())
                        activity.fileView.setVisibility(View.GONE);
                }
                else
                    activity.reload(false);
                break;

            case 9:
                SpinnerReset spinner = (SpinnerReset) target;
                // Re-applies the spinner's current selection to itself.
                int pos = ((Spinner)spinner.view).getSelectedItemPosition();
                ((Spinner)spinner.view).setSelection(pos);
                break;

            case 10:
                CheckChangeListener checkListener = (CheckChangeListener) target;
                sum = 0;
                // Sums tileCounts over levels 0 through 18 inclusive, 19 entries, counting only
                // boxes that exist and are checked; e.g. checked levels with counts 4 and 16 show
                // "Selected Tiles:  20".
                for(int i=0;i<=18;i++)
                    if(((TileDownloadState)((MessageRunnable)checkListener.owner).data).checkBoxes[i] != null && ((TileDownloadState)((MessageRunnable)checkListener.owner).data).checkBoxes[i].isChecked())
                        sum+=((TileDownloadState)((MessageRunnable)checkListener.owner).data).tileCounts[i];
                TileDownloadState data = ((TileDownloadState)((MessageRunnable)checkListener.owner).data);
                data.countView.setText(data.owner.format("Selected Tiles:  %d",sum));
                break;

            // Closes the tile dialog first, then finishes the popup with true.
            case 11:
                TileDownloadState downloadState = (TileDownloadState) target;
                downloadState.tileDialog.dismiss();
                downloadState.popup.finish(true);
                break;

            // The target is the kind-13 runnable that queued this one; its PressHandler leads to
            // the layout whose map fades out.
            case 12:
                ((sTracksLayout) ((PressHandler) ((DispatchRunnable) target).target).host).mapView.startFadeOut(0.0F);
                break;

            case 13:
                PressHandler pressHandler = ((PressHandler)target);
                // Prefers currentLocation and falls back to lastLocation; when both are null
                // nothing happens.
                Location loc =((sTracksLayout)pressHandler.host).currentLocation!=null ? ((sTracksLayout)pressHandler.host).currentLocation : ((sTracksLayout)pressHandler.host).lastLocation;
                if(loc != null) {
                    BaseMapView map2 = ((sTracksLayout)pressHandler.host).mapView;
                    // Stores a kind-12 runnable pointing back at this one, with a 250 ms delay, as
                    // the map's pending action, then animates to the location keeping rotation and
                    // passing -1 as the zoom.
                    map2.pendingRunnable = new DispatchRunnable(12, this);
                    map2.pendingDelay = 250;
                    int zoomLevel = -1;
                    map2.animateTo(loc.getLatitude(), loc.getLongitude(), zoomLevel, map2.rotation);
                }
                break;

            case 14:
                DoubleTapRunnable doubleClickRunnable = (DoubleTapRunnable) target;
                PressHandler tapHandler = ((PressHandler)doubleClickRunnable.handler);
                sTracksRoot mainActivity = ((sTracksLayout) tapHandler.host);
                BaseMapView map3 = mainActivity.mapView;
                // Converts the double-tap screen point to a location and animates there one zoom
                // level deeper, keeping the current rotation; map3 and map4 are read from the same
                // field of the same host.
                Location tapLocation = map3.screenToLocation(doubleClickRunnable.x, doubleClickRunnable.y);
                BaseMapView map4 = ((sTracksLayout)tapHandler.host).mapView;
                map4.animateTo(tapLocation.getLatitude(), tapLocation.getLongitude(), map4.zoomLevel+1, map4.rotation);
                break;

            case 15:
                // Switches the track overlay off and schedules a redraw of its map.
                TrackOverlay trackOverlay = ((sTracksTrack) ((WorkerTask)target).target).trackOverlay;
                trackOverlay.active = false; trackOverlay.mapView.postInvalidate();
                break;

            case 16:
                LoadTask trackLoad = (LoadTask) target;
                sTracksLayout trackActivity = (sTracksLayout) trackLoad.owner;
                BaseMapView map2 = trackActivity.mapView;
                // After a track load, the map rotation goes back to 0 and the overlay is reset,
                // deactivated, updated and redrawn.
                map2.setRotation(0);
                trackActivity.trackOverlay.reset();
                trackActivity.trackOverlay.active = false; trackActivity.trackOverlay.mapView.postInvalidate();
                trackActivity.trackOverlay.update();
                trackActivity.mapView.postInvalidate();
                // With options[3] set, scans forward from the current page to the first page whose
                // areaAt is 3 and jumps there without animation; the loop has no upper bound, so
                // such a page must exist at or after the current one.
                if(trackActivity.options[3]) {
                    int idx;
                    for(idx =  trackActivity.viewPager.getCurrentItem(); trackActivity.areaAt(idx) != 3; idx++);
                    trackActivity.viewPager.setCurrentItem(idx,false);
                    trackActivity.updateCurrentLayout();
                    trackActivity.trackOverlay.update();
                    trackActivity.mapView.postInvalidate();
                } // if
                // A negative breakTime is clamped to 0 before refresh.
                if(trackActivity.breakTime<0)
                    trackActivity.breakTime=0;
                trackActivity.refresh();
                // The dialog is dismissed 1000 ms later, without holding up the UI thread.
                trackActivity.handler.postDelayed(new MessagePost(trackActivity, trackLoad.dialog, "", 3), 1000);
                break;

            case 17:
                // One auto-repeat step.
                AutoRepeatButton button = (AutoRepeatButton)target;
                button.performClick();
                // Reschedules repeatAction, so each run clicks once and queues the next click
                // repeatDelay later.
                button.postDelayed(button.repeatAction, button.repeatDelay);
                break;

            case 18:
                ViewPager pager = (ViewPager) target;
                // Sets the pager back to scroll state 0, idle, and then repopulates its pages.
                pager.setScrollState(0);
                pager.populate();
                break;

            case 19:
                // Copies a progress value fixed when the update was created onto the bar.
                ProgressBarUpdate barUpdate = ((ProgressBarUpdate) target);
                barUpdate.progressBar.setProgress(barUpdate.progress);
                break;

            case 20:
                // Reads the task's percent when this runs, so the dialog shows the latest value
                // rather than one from when the update was created.
                ProgressDialogUpdate dialogUpdate = ((ProgressDialogUpdate) target);
                dialogUpdate.progressDialog.setProgress(dialogUpdate.task.percent);
                break;

            case 21:
                ((TrackListActivity)((MapTimerTask)target).owner).listAdapter.notifyDataSetChanged();
                break;

            case 22:
                LoadTask listLoad = (LoadTask) target;
                ((TrackListActivity)listLoad.activity).finishLoading((ProgressDialogView)listLoad.dialog);
                break;

            case 23:
                ((WayPointExportJob)((WorkerTask) target).target).dialog.dismiss();
                break;

            case 24:
                // Closes the transfer dialog before reloading the way-point list.
                FileTransferTask job2 = ((FileTransferTask) target);
                ((ProgressDialogView)job2.progressDialog).dismiss();
                ((WayPointListActivity)job2.owner).reloadList();
                break;

            case 25:
                // Kind 25 resets a TextView to black text on white; kind 27 resets only the
                // background of an ImageView to white.
                ResetThread resetThread = (ResetThread) target;
                ((TextView) (resetThread.view)).setTextColor(Color.BLACK);
                ((TextView) (resetThread.view)).setBackgroundColor(Color.WHITE);
                break;

            case 26:
                // Same zoom-in as kind 14, but the map is reached through WayPointMapHost's
                // WayPointMapActivity.
                DoubleTapRunnable doubleClickRunnable2 = (DoubleTapRunnable) target;
                PressHandler wayPointTapHandler = ((PressHandler)doubleClickRunnable2.handler);
                WayPointMapHost mapHost = (((WayPointMapHost)wayPointTapHandler.host));
                WayPointMapActivity mapActivity = ((WayPointMapActivity)mapHost.activity);
                BaseMapView map7 = mapActivity.mapView;
                Location wayPointTapLocation = map7.screenToLocation(doubleClickRunnable2.x, doubleClickRunnable2.y);
                BaseMapView map8 = ((WayPointMapActivity)(((WayPointMapHost)((PressHandler)doubleClickRunnable2.handler).host).activity)).mapView;
                map8.animateTo(wayPointTapLocation.getLatitude(), wayPointTapLocation.getLongitude(), map8.zoomLevel+1, map8.rotation);
                break;

            case 27:
                ResetThread resetImageTask = (ResetThread) target;
                ((ImageView)resetImageTask.view).setBackgroundColor(Color.WHITE);
                break;

            case 28:
                DialogCancelListener dialogCancelListener = (DialogCancelListener) target;
                WebViewActivity fullscreenActivity = (WebViewActivity) dialogCancelListener.activity;
                View decorView = fullscreenActivity.decorView;
                // Immersive-sticky fullscreen with the navigation bar hidden: the system bars stay
                // hidden and show only briefly after a swipe from the edge.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                break;

            // Any kind not matched above lands here, so an unexpected kind causes a
            // ClassCastException unless its target is a BrowserWebViewClient.
            default:
                BrowserWebViewClient browserWebViewClient = (BrowserWebViewClient) target;
                WebViewActivity browserActivity = (WebViewActivity) browserWebViewClient.activity;
                browserActivity.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                break;
        } // switch
    }

}
