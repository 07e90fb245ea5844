/*
 * Progress dialog built in code on top of DialogBuilder. The setters store values in fields and
 * push them to the views only once show has created those views, so they work before or after
 * showing. show lays out a message, then either a horizontal bar with a percent line below it or a
 * large spinner, and then reapplies the stored progress.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogView extends DialogBuilder {

    public static final int DEFAULT_STYLE = 0;

    public Activity activity2;
    public ProgressBar progressBar = null;
    public TextView messageView = null, percentView = null;

    // 1: horizontal bar, 0: spinner
    public int progressStyle = 1;
    public int max = 100;
    public int progress = 0;
    public Drawable progressDrawable = null;
    public String progressFormat = "";
    public String progressMessage = "";

    public ProgressDialogView(Activity activity) {
        super(activity);
        activity2 = activity;
    }

    /**
     * The format receives progress and then max; e.g. "%d/%d" with 40 and 100 shows "40/100". With
     * an empty format the percent text is left unchanged.
     */
    final public void setProgress(int progress) {
        this.progress = progress;
        if(progressBar != null)
            progressBar.setProgress(progress);
        if(percentView != null && !progressFormat.equals("")) {
            String percentText = String.format(progressFormat,progress,max);
            percentView.setText(percentText);
        }
    }

    /**
     * Clearing the format also blanks any percent text already shown.
     */
    final public void setProgressFormat(String progressFormat) {
        this.progressFormat = progressFormat;
        if(percentView != null && progressFormat.equals(""))
            percentView.setText("");
    }

    /**
     * Once the bar exists, a new max also resets progress to 0; before show only the field
     * changes.
     */
    final public void setMax(int max) {
        this.max = max;
        if(progressBar != null) {
            progressBar.setMax(max);
            setProgress(0);
        }
    }

    final public void setMessage(String message) {
        // Kept in progressMessage so a message set before show still appears.
        progressMessage = message;
        if(messageView != null)
            messageView.setText(message);
    }

    @Override
    final public void show() {
        Context ctx = activity2;
        int dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        float density = dpi / 160f;
        // px is one dp in whole pixels; at 240 dpi it is 2, so the padding becomes 20, 10, 20, 20.
        int px = (int) (1f * density + 0.5);
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(10*px, 5*px, 10*px, 10*px);
        messageView = createTextView();
        messageView.setTextSize(20);
        messageView.setText(progressMessage);
        linearLayout.addView(messageView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // Only style 1 uses max and progress and adds a percent view; the spinner style never
        // creates percentView, so later setProgress calls update only the bar.
        if (progressStyle == 1) {
            progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            if (progressDrawable != null)
                progressBar.setProgressDrawable(progressDrawable);
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
        else {
            progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
            if (progressDrawable != null)
                progressBar.setIndeterminateDrawable(progressDrawable);
        }
        linearLayout.addView(progressBar);
        LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        barParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The spinner is 100 dp tall; the bar is 10 dp with a 5 dp gap above, followed by a 30 dp
        // percent line.
        if(progressStyle == 0)
            barParams.height = px * 100;
        else {
            barParams.height = 10*px;
            barParams.topMargin = 5*px;
            percentView = createTextView();
            percentView.setTextSize(17);
            linearLayout.addView(percentView);
            LinearLayout.LayoutParams percentParams = (LinearLayout.LayoutParams) percentView.getLayoutParams();
            percentParams.height = 30 * px;
            percentParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            percentParams.topMargin = 0;
        }
        setContentView(linearLayout);
        // Progress set before show is kept.
        setProgress(progress);
        backgroundColor = 0xFFEEEEEE;
        showDialog(false);
    }

    public ProgressDialogView() {}
}
