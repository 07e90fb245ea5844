/*
 * Reacts to a dialog being cancelled with one of three actions picked by kind. Kind 0 resets a map
 * view's radar playback and dismisses its progress dialog. Kind 1 starts a worker task holding
 * this listener and dismisses a builder dialog. Any other kind stops a countdown timer and stamps
 * the cancel time on an sTracksDialog.
 */
package app.map;

import app.dialog.DialogBuilder;
import app.dialog.ProgressDialogView;

import android.content.DialogInterface;
import android.os.CountDownTimer;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksDialog;

public final class CancelListener implements DialogInterface.OnCancelListener {
    /**
     * Selects the branch in onCancel, and with it the types that target and dialog are cast to; a
     * mismatch throws ClassCastException on cancel.
     */
    public final int kind;
    public final Object target;
    public final Object dialog;

    public CancelListener(Object target, Object dialog, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                BaseMapView mapView = (BaseMapView) target;
                // the current frame again, as at the end of the playback
                mapView.setRadarTime(0);
                mapView.updateOverlayText();
                ((ProgressDialogView) this.dialog).dismiss();
                break;

            case 1:
                new WorkerTask(2, this).startWorker();
                ((DialogBuilder) this.dialog).dismiss();
                break;

            default:
                ((CountDownTimer)this.dialog).cancel();
                sTracksDialog dlg = (sTracksDialog) target;
                dlg.dialogCancelTime = System.currentTimeMillis();
                break;
        }
    }
}
