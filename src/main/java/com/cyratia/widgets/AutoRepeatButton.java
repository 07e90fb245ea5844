/*
 * A Button that wires its own touch listener in both constructors, so buttons built in code and
 * buttons inflated from layouts repeat alike. The handler and the repeat runnable receive this
 * button and use its public fields.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.dialog.DispatchRunnable;
import app.dialog.TouchHandler;

/**
 * A button that clicks again and again while it is held: the press clicks once (TouchHandler kind
 * 4), after initialDelay repeatAction (DispatchRunnable kind 17) clicks every repeatDelay ms.
 */
public class AutoRepeatButton extends Button {

    public boolean pressed = false;
    public long initialDelay = 500;
    public long repeatDelay = 100;
    /**
     * One runnable per button, created with the button and shared by every repeat.
     */
    public final Runnable repeatAction = new DispatchRunnable(17, this);

    public AutoRepeatButton(Context context) {
        super(context);
        setOnTouchListener(new TouchHandler(4, this));
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new TouchHandler(4, this));
    }
}
