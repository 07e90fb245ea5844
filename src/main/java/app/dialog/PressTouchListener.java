/*
 * On touch down, greys a list row, turns its label black and schedules a reset one second later
 * through PressResetTask; it returns false, so the touch is not consumed and still reaches the
 * row's other handlers.
 */
package app.dialog;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;

public final class PressTouchListener implements View.OnTouchListener {

    public final ItemAdapter owner;
    public final TextView label;
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    public static final Timer timer = new Timer(true);


    public PressTouchListener(ItemAdapter owner, TextView label) {
        this.label = label;
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(0xFFDDDDDD);
            label.setTextColor(Color.BLACK);
            PressResetTask resetTask = new PressResetTask(this,v);
            // One Timer serves every press.
            timer.schedule(resetTask,1000);
        }
        return false;
    }

}
