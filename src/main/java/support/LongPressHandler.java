/*
 * Routes long presses on the three bottom buttons. Outside edit mode each button triggers
 * sub-action 3, 4 or 5 through onButtonAction. In edit mode the press edits the current page
 * instead. The press is always consumed.
 */
package support;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/**
 * Long press on the bottom buttons (kind 0 left, 1 center, 2 right): their sub-actions
 * (buttonActions[3..5], shown as the buttons' second line). In edit mode the left one resets the
 * page ("Reset"), the center one ends edit mode, the right one switches the page to its next field
 * layout.
 */
public final class LongPressHandler implements View.OnLongClickListener {

    public final sTracksActivity activity;
    public final int kind;

    public LongPressHandler(sTracksActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        if (!activity.editMode) {
            activity.onButtonAction(3 + kind);
            return true;
        }
        int area = activity.currentLayout;
        switch (kind) {
            case 0:
                activity.resetArea(area);
                break;
            case 1:
                // Reuses the listener of action 14, so ending edit mode by long press does exactly
                // what that action does.
                new ActionClickListener(activity, 14).onClick(v);
                break;
            case 2:
                // buildArea has 13 layouts for the field pages 0..2 and 5 for the others
                int layouts = area < 3 ? 13 : 5;
                // The layout index wraps around: on field page 1 layout 12 becomes 0, and on page
                // 4 layout 4 becomes 0. buildArea then rebuilds the page with the new layout.
                activity.areaLayouts[area] = (activity.areaLayouts[area] + 1) % layouts;
                activity.buildArea(area);
                break;
            default:
                break;
        }
        return true;
    }
}
