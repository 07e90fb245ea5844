/*
 * A ViewPager that records every touch as user activity in the activity found through
 * touchCallback. While unlocked it refuses both to intercept and to handle touches, so its pages
 * receive them instead.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.cyratia.share1.ant.AssetWrapper;
import com.cyratia.stracks.sTracksRoot;

/**
 * The main pager. locked == true is the normal state in which swipes turn the pages; with locked ==
 * false the swipes go to the page content (map panning, a wide chart, edit mode).
 */
public class MyViewPager extends ViewPager {

    public boolean locked = true;
    // set by sTracksLayout.initPager; its source is the activity, told of every touch
    public AssetWrapper touchCallback;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The instanceof test also covers a callback that has not been set yet or that points
        // elsewhere; the timestamp is then skipped.
        if (touchCallback != null && touchCallback.source instanceof sTracksRoot) {
            // the interaction timeout counts from the last touch
            ((sTracksRoot) touchCallback.source).lastInteractionTime = System.currentTimeMillis();
        }
        // The timestamp is recorded before dispatch, for every event, whether or not the pager is
        // locked.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from both methods means the pager never takes over a gesture, so it
        // cannot scroll while unlocked.
        if (!locked) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!locked) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
