package support;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for the map page's labels: 3 the status text, 4 the info icon, 5 the info text. The
 * view is darkened while pressed; false lets the click listener run.
 */
public final class TouchFeedback implements View.OnTouchListener {

    public final int kind;

    public TouchFeedback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        boolean pressed = action == MotionEvent.ACTION_DOWN;
        boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (!pressed && !released) {
            return false;
        }
        switch (kind) {
            case 3:
            case 5:
                v.setBackgroundColor(pressed ? 0x60202080 : Color.TRANSPARENT);
                break;
            case 4:
                v.setAlpha(pressed ? 0.5f : 1.0f);
                break;
            default:
                break;
        }
        return false;
    }
}
