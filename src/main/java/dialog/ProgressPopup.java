/*
 * Shows a popup with a message, a horizontal progress bar and a Stop button centred over the
 * activity, and starts WorkerTask kind 6 on the job. The worker polls isOpen and updates the popup
 * through setMessage, setMax and setProgress. Stop or finish(false) clears open and dismisses the
 * popup, which is how the worker learns to stop.
 */
package dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyratia.share.activity.WorkerTask;

/**
 * Small progress popup of the bulk tile download (WorkerTask 6 on job). "Stop" closes it, and the
 * worker stops when it sees the popup is no longer open.
 */
public final class ProgressPopup implements View.OnClickListener {
    public final Activity activity;
    public final Object job;
    public PopupWindow popup;
    public TextView messageView;
    public ProgressBar progressBar;
    /**
     * volatile because the UI thread changes it while the worker thread reads it through isOpen.
     */
    public volatile boolean open = false;

    public ProgressPopup(Activity activity, Object job) {
        this.activity = activity;
        this.job = job;
    }

    // start: open the popup and start the download; otherwise close it.
    public final void finish(boolean start) {
        if (!start) {
            dismiss();
            return;
        }
        // The popup opens before the worker starts, so isOpen is already true when the worker
        // first checks it.
        open("Download Tiles");
        new WorkerTask(6, job).startWorker();
    }

    public final void open(String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFEE);
        // Padding of 12 density-independent pixels in screen pixels: density 2.0 gives 24.
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 12);
        layout.setPadding(pad, pad, pad, pad);
        messageView = new TextView(activity);
        messageView.setText(message);
        layout.addView(messageView);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(progressBar);
        Button stop = new Button(activity);
        stop.setText("Stop");
        stop.setOnClickListener(this);
        layout.addView(stop);
        popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Set before the popup is shown, so isOpen is true from the moment the views exist.
        open = true;
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public final boolean isOpen() {
        return open;
    }

    public final void setMessage(String message) {
        // The setters do nothing until open has created the views.
        if (messageView != null) messageView.setText(message);
    }

    public final void setMax(int max) {
        if (progressBar != null) progressBar.setMax(max);
    }

    public final void setProgress(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public final void dismiss() {
        // open is cleared first, so the worker sees the stop even if the popup was never created.
        open = false;
        if (popup != null) popup.dismiss();
    }

    @Override
    public final void onClick(View v) {
        // Stop only closes the popup; the worker ends on its own once it sees isOpen false.
        dismiss();
    }
}
