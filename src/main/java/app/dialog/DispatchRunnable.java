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
 * Runs one of many small UI jobs, chosen by kind; kind also fixes what type target must be, and a
 * mismatched target fails with ClassCastException in its branch.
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

            // Posted by PressResetTask onto the popup's handler, so the pressed row gets the
            // popup's normal background back on that handler's thread rather than the Timer
            // thread.
            case 0:
                PressResetTask task = (PressResetTask) target;
                View view = (View)task.target;
                ItemPopupMenu popup = ((ItemPopupMenu)((PressTouchListener)task.owner).owner.menu);
                view.setBackgroundColor(popup.backgroundColor);
                break;

            case 1:
                ((BaseMapView)target).startFadeOut(0.0F);
                break;

            case 2:
                TypedTask task2 = (TypedTask)target;
                BaseMapView map = ((BaseMapView)task2.target);
                // Radar playback: each pass moves the radar time one step on and clears the tile
                // position, so the map redraws at the new time.
                if(map.radarOffsetSteps < 0) {
                    map.setRadarTime(map.radarOffsetSteps+1);
                    map.lastTileX=0;
                    map.lastTileY=0;
                    map.postInvalidate();
                    // Reposts this same runnable every 1000 ms while radarOffsetSteps is still
                    // negative; once it is 0 or more the chain stops.
                    map.handler.postDelayed(this,1000);
                }
                break;

            case 3:
                // Kinds 3 and 4 reach the same TapDetector by different paths; both clear waiting
                // before calling onTap with the last touch position.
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

            case 5:
                TapDetector detector3 = (TapDetector) target;
                if(detector3.tapCount == 1) {
                    if((detector3.owner).tapEnabled) {
                        }
                }
                // tapCount is reset on every run, whatever its value was.
                detector3.tapCount = 0;
                break;

            case 6:
                LogUploader lg = (LogUploader) target;
                // For userName "x" this gives "'x'  logged in." with two spaces, because both
                // pieces add one.
                String text = "'" + (((sTracksAccount)((AccountCallback)lg.owner).account)).userName + "' " + " logged in.";
                ((sTracksAccount)((AccountCallback)lg.owner).account).showStatus(text,false);
                ((sTracksAccount)((AccountCallback)lg.owner).account).refresh();
                ((DialogInterface)lg.dialog).dismiss();
                break;

            case 7:
                FileTransferTask job = (FileTransferTask)target;
                ((ProgressDialogView)job.progressDialog).dismiss();
                break;

            case 8:
                FileViewerActivity activity = (FileViewerActivity) target;
                // Mode 0 rebuilds and fills the views and hides fileView when dataFile is absent;
                // any other mode reloads instead.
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
                // Selects the position that is already selected again.
                int pos = ((Spinner)spinner.view).getSelectedItemPosition();
                ((Spinner)spinner.view).setSelection(pos);
                break;

            case 10:
                CheckChangeListener ccl = (CheckChangeListener) target;
                sum = 0;
                // Indices 0 to 18 inclusive, 19 slots; a null check box adds nothing, and sum is a
                // long.
                for(int i=0;i<=18;i++)
                    if(((TileDownloadState)((MessageRunnable)ccl.owner).data).checkBoxes[i] != null && ((TileDownloadState)((MessageRunnable)ccl.owner).data).checkBoxes[i].isChecked())
                        sum+=((TileDownloadState)((MessageRunnable)ccl.owner).data).tileCounts[i];
                TileDownloadState data = ((TileDownloadState)((MessageRunnable)ccl.owner).data);
                data.countView.setText(data.owner.format("Selected Tiles:  %d",sum));
                break;

            case 11:
                TileDownloadState data2 = (TileDownloadState) target;
                data2.view.dismiss();
                data2.caller.finish(true);
                break;

            case 12:
                ((sTracksLayout) ((PressHandler) ((DispatchRunnable) target).target).host).mapView.startFadeOut(0.0F);
                break;

            case 13:
                PressHandler fragment = ((PressHandler)target);
                // Uses currentLocation, then lastLocation; if both are null nothing happens.
                Location loc =((sTracksLayout)fragment.host).currentLocation!=null ? ((sTracksLayout)fragment.host).currentLocation : ((sTracksLayout)fragment.host).lastLocation;
                if(loc != null) {
                    BaseMapView map2 = ((sTracksLayout)fragment.host).mapView;
                    // Set before animateTo starts, so kind 12, fading out this map view, is queued
                    // 250 ms after the move.
                    map2.pendingRunnable = new DispatchRunnable(12, this);
                    map2.pendingDelay = 250;
                    int zoomLevel = -1;
                    map2.animateTo(loc.getLatitude(), loc.getLongitude(), zoomLevel, map2.rotation);
                }
                break;

            case 14:
                DoubleTapRunnable doubleClickRunnable = (DoubleTapRunnable) target;
                PressHandler fragment2 = ((PressHandler)doubleClickRunnable.handler);
                sTracksRoot activity2 = ((sTracksLayout) fragment2.host);
                BaseMapView map3 = activity2.mapView;
                // Double tap: the tapped screen point becomes the new centre, one zoom level
                // closer.
                Location loc2 = map3.screenToLocation(doubleClickRunnable.x, doubleClickRunnable.y);
                BaseMapView map4 = ((sTracksLayout)fragment2.host).mapView;
                map4.animateTo(loc2.getLatitude(), loc2.getLongitude(), map4.zoomLevel+1, map4.rotation);
                break;

            case 15:
                TrackOverlay trackOverlay = ((sTracksTrack) ((WorkerTask)target).target).trackOverlay;
                trackOverlay.active = false; trackOverlay.mapView.postInvalidate();
                break;

            case 16:
                LoadTask logRunnable = (LoadTask) target;
                sTracksLayout activity3 = (sTracksLayout) logRunnable.owner;
                BaseMapView map2 = activity3.mapView;
                map2.setRotation(0);
                activity3.trackOverlay.reset();
                activity3.trackOverlay.active = false; activity3.trackOverlay.mapView.postInvalidate();
                activity3.trackOverlay.update();
                activity3.mapView.postInvalidate();
                // Checks options[3].
                if(activity3.options[4-1]) {
                    int idx;
                    // Walks forward from the current page to the first page whose type is 3, then
                    // shows it without animation.
                    for(idx =  activity3.viewPager.getCurrentItem(); activity3.areaAt(idx) != 3; idx++);
                    activity3.viewPager.setCurrentItem(idx,false);
                    activity3.updateCurrentLayout();
                    activity3.trackOverlay.update();
                    activity3.mapView.postInvalidate();
                } // if
                // A negative breakTime is clamped to 0 before refresh.
                if(activity3.breakTime<0)
                    activity3.breakTime=0;
                activity3.refresh();
                // The dialog is dismissed 1000 ms later, without holding up the UI thread.
                activity3.handler.postDelayed(new MessagePost(activity3, logRunnable.dialog, "", 3), 1000);
                break;

            case 17:
                AutoRepeatButton arb = (AutoRepeatButton)target;
                arb.performClick();
                // Reschedules repeatAction, so each run clicks once and queues the next click
                // repeatDelay later.
                arb.postDelayed(arb.repeatAction, arb.repeatDelay);
                break;

            case 18:
                ViewPager vp = (ViewPager) target;
                vp.setScrollState(0);
                vp.populate();
                break;

            case 19:
                ProgressBarUpdate pr = ((ProgressBarUpdate) target);
                pr.progressBar.setProgress(pr.progress);
                break;

            case 20:
                ProgressDialogUpdate rst = ((ProgressDialogUpdate) target);
                rst.progressDialog.setProgress(rst.task.count);
                break;

            case 21:
                ((TrackListActivity)((MapTimerTask)target).owner).listAdapter.notifyDataSetChanged();
                break;

            case 22:
                LoadTask lt = (LoadTask) target;
                ((TrackListActivity)lt.activity).finishLoading((ProgressDialogView)lt.dialog);
                break;

            case 23:
                ((WayPointExportJob)((WorkerTask) target).target).dialog.dismiss();
                break;

            case 24:
                FileTransferTask job2 = ((FileTransferTask) target);
                ((ProgressDialogView)job2.progressDialog).dismiss();
                ((WayPointListActivity)job2.owner).reloadList();
                break;

            case 25:
                ResetThread rthr = (ResetThread) target;
                ((TextView) (rthr.view)).setTextColor(Color.BLACK);
                ((TextView) (rthr.view)).setBackgroundColor(Color.WHITE);
                break;

            case 26:
                DoubleTapRunnable doubleClickRunnable2 = (DoubleTapRunnable) target;
                PressHandler fragment6 = ((PressHandler)doubleClickRunnable2.handler);
                WayPointMapHost activity4 = (((WayPointMapHost)fragment6.host));
                WayPointMapActivity activity5 = ((WayPointMapActivity)activity4.activity);
                BaseMapView map7 = activity5.mapView;
                Location loc7 = map7.screenToLocation(doubleClickRunnable2.x, doubleClickRunnable2.y);
                // Reaches the same mapView as map7 through the handler again.
                BaseMapView map8 = ((WayPointMapActivity)(((WayPointMapHost)((PressHandler)doubleClickRunnable2.handler).host).activity)).mapView;
                map8.animateTo(loc7.getLatitude(), loc7.getLongitude(), map8.zoomLevel+1, map8.rotation);
                break;

            case 27:
                ResetThread resetImageTask = (ResetThread) target;
                ((ImageView)resetImageTask.view).setBackgroundColor(Color.WHITE);
                break;

            case 28:
                DialogCancelListener dialogCancelListener = (DialogCancelListener) target;
                WebViewActivity activity6 = (WebViewActivity) dialogCancelListener.activity;
                View decorView = activity6.decorView;
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                break;

            // Every kind not listed above, 29 and up or negative, lands here and needs a
            // BrowserWebViewClient target.
            default:
                BrowserWebViewClient browserWebViewClient = (BrowserWebViewClient) target;
                WebViewActivity activity7 = (WebViewActivity) browserWebViewClient.activity;
                activity7.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                break;
        } // switch
    }

}
