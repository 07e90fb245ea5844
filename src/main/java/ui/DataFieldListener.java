/*
 * Tracks the selected field of each area through each listener's highlighted flag. selected()
 * scans activity.fieldListeners[area] for a highlighted entry. Both a tap and a long press clear
 * that entry before highlighting this one, so at most one field per area stays selected.
 */
package ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.cyratia.stracks.sTracksLayout;

/**
 * One per data field (sTracksLayout.buildArea). In edit mode a tap selects the field: it is drawn
 * highlighted (applyFieldColors leaves it alone) and the -/+ buttons step its type; a second tap
 * drops the selection. Outside edit mode a long press starts edit mode with this field selected.
 */
public final class DataFieldListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    public Handler handler;
    public int pressCount;
    public boolean highlighted;
    public sTracksLayout activity;
    /**
     * area and index locate this listener in activity.fieldListeners and are passed to
     * applyFieldColors when the highlight is removed.
     */
    public int area;
    public int index;
    public View view;

    // the selected field of an area, or null
    public static DataFieldListener selected(sTracksLayout activity, int area) {
        DataFieldListener[] listeners = activity.fieldListeners[area];
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] != null && listeners[i].highlighted) {
                return listeners[i];
            }
        }
        return null;
    }

    public void setHighlighted(boolean on) {
        highlighted = on;
        if (on) {
            // the blue of the status area
            view.setBackground(activity.createFieldBackground(new int[]{-13399843, -16109432}, activity.fieldBorder));
        } else {
            // Turning the highlight off restores the colours the activity computes for this area
            // and index.
            activity.applyFieldColors(area, index);
        }
        view.invalidate();
    }

    @Override
    public void onClick(View v) {
        if (!activity.editMode) {
            return;
        }
        // Example: tapping the selected field clears it and, because old == this, does not
        // highlight it again. Tapping another field moves the selection to that field.
        DataFieldListener old = selected(activity, area);
        if (old != null) {
            old.setHighlighted(false);
        }
        if (old != this) {
            setHighlighted(true);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!activity.editMode) {
            // A long press works in both modes; outside edit mode it enters edit mode first.
            activity.enterEditMode();
        }
        DataFieldListener old = selected(activity, area);
        if (old != null) {
            old.setHighlighted(false);
        }
        setHighlighted(true);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // the click and long click handling follows
        return false;
    }
}
