/*
 * Receives system bar visibility changes and ignores the flags passed in, because the callback
 * body is empty and changes no state.
 */
package support;

import android.view.View;

/**
 * Registered on the main view for system bar changes. Nothing is redone here: the pager takes the
 * new height at its next layout (sTracksLayout.buildArea prefers the measured height).
 */
public final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }
}
