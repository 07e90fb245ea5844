/*
 * Timer task with two kinds. Kind 0 comes from the view constructor and posts a kind-0
 * DispatchRunnable to the menu's handler, so the pressed row's colour is reset on that handler's
 * thread rather than the Timer's. Kind 1 closes a dialog and cancels its timer.
 */
package app.dialog;

import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public final class PressResetTask extends TimerTask {

    public final int kind;
    public final Object owner;
    public final Object target;

    public PressResetTask(DialogBuilder dialog, Timer timer) {
        super();
        this.kind = 1;
        this.target = dialog;
        this.owner = timer;
    }

    public PressResetTask(PressTouchListener owner, View target) {
        super();
        this.kind = 0;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ItemPopupMenu popup = (ItemPopupMenu) ((PressTouchListener) owner).owner.menu;
                Handler handler = popup.handler;
                handler.post(new DispatchRunnable(0, this));
                break;
            default:
                ((DialogBuilder) target).dismiss();
                ((Timer) owner).cancel();
                break;
        }
    }
};
