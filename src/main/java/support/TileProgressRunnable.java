package support;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksLayout;

import dialog.ProgressPopup;

/**
 * Progress of the bulk tile download on the UI thread. Kind 1 (target WorkerTask 6): header of
 * zoom b with a tiles. Kind 2 (target MapTileView): a >= 0 starts zoom a with b tiles, a = -1
 * sets b tiles done.
 */
public final class TileProgressRunnable implements Runnable {
    public final Object target;
    public final int a;
    public final int b;
    public final int kind;

    public TileProgressRunnable(Object target, int a, int b, int kind) {
        this.target = target;
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                TileDownloadState state = (TileDownloadState) ((WorkerTask) target).target;
                state.popup.setMessage(state.owner.format("Zoom %d:  %d Tiles", b, a));
                break;

            default:
                ProgressPopup popup = ((sTracksLayout) ((MapTileView) target).owner).progressPopup;
                if (a >= 0) {
                    popup.setMessage(((MapTileView) target).format("Zoom %d:  %d Tiles", a, b));
                    popup.setMax(b);
                    popup.setProgress(0);
                } else {
                    popup.setProgress(b);
                }
                break;
        }
    }
}
