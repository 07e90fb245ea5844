/*
 * Shows or hides the speed row each time the indoor dialog's radio selection changes.
 */
package ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * Indoor dialog: the speed row is shown only for "Fixed Speed" (radio button id 2).
 */
public final class SpeedModeListener implements RadioGroup.OnCheckedChangeListener {

    public final LinearLayout speedLayout;

    public SpeedModeListener(LinearLayout speedLayout) {
        this.speedLayout = speedLayout;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is -1 when the selection is cleared, which hides the row like any id other
        // than 2.
        speedLayout.setVisibility(checkedId == 2 ? View.VISIBLE : View.GONE);
    }
}
