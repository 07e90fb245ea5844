package support;

import app.dialog.ToastBuilder;

import com.cyratia.share.activity.WorkerTask;

/**
 * UI-thread status: kinds 0 and 1 start and end the bulk tile download (target WorkerTask 6),
 * kind 2 shows text as a toast (target MapTileView).
 */
public final class StatusRunnable implements Runnable {
    public final Object target;
    public final String text;
    public final int kind;

    public StatusRunnable(Object target, int kind) {
        this(target, null, kind);
    }

    public StatusRunnable(Object target, String text, int kind) {
        this.target = target;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((TileDownloadState) ((WorkerTask) target).target).popup.setMessage("Download Tiles ...");
                break;

            case 1:
                TileDownloadState state = (TileDownloadState) ((WorkerTask) target).target;
                state.popup.dismiss();
                state.owner.showToast("Tile download finished.");
                break;

            default:
                new ToastBuilder(((MapTileView) target).getContext(), text).createToast().show();
                break;
        }
    }
}
