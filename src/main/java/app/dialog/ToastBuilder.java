/*
 * Builds a custom Toast that shows the text in a rounded, outlined, gradient box, placed from the
 * top at 73% of the screen height. textColor and the gradient and stroke colours are read only
 * when createToast runs, so they must be set before it is called.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastBuilder {

    public final Context context;
    public final String text;
    public LinearLayout layout;
    public TextView textView;
    public int textColor = Color.BLACK;
    public int gradientStart = 0xFFFFFFEE, gradientEnd = 0xFFFFFFEE, strokeColor = 0xFF333333;

    public ToastBuilder(Context context, String text) {
        super();
        this.context = context;
        this.text = text;
    }

    public final Toast createToast() {
        Toast toast = new Toast(context);

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        layout = new LinearLayout(context);
        textView = new TextView(context);
        // dp is one density-independent pixel rounded; the padding moves one dp from the top to
        // the bottom, e.g. at 160 dpi it is 10, 4, 10, 6.
        int dp = (int) (context.getResources().getDisplayMetrics().densityDpi/160f*1+0.5);
        textView.setPadding(10*dp,5*dp-dp,10*dp,5*dp+dp);
        textView.setTextColor(textColor);
        textView.setTextSize(18);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setText(text);
        int colors[] = new int[2];
        colors[0] = gradientStart; colors[1] = gradientEnd;
        GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // The corner radius is 12 dp rounded, while the stroke is 1 raw pixel wide.
        shapeDrawable.setCornerRadius((int) (context.getResources().getDisplayMetrics().densityDpi/160f*12+0.5));
        shapeDrawable.setStroke(1,strokeColor);
        textView.setBackground(shapeDrawable);
        layout.addView(textView);
        textView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
        textView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
        toast.setView(layout);
        // On a screen 2000 px tall, for example, the toast's top sits 1460 px down.
        toast.setGravity(Gravity.TOP, 0, (int)(screenHeight*0.73f));
        return toast;
    }
}
