/*
 * A HorizontalScrollView whose enabled state decides whether it handles touches at all.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller around a line chart. While disabled (chart not wider than the screen) it
 * takes no touches, so they reach the pager.
 */
public class MyScrollView extends HorizontalScrollView {

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the && skips the super call, so the scroller never starts a drag;
        // returning false leaves the events to the parent.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
