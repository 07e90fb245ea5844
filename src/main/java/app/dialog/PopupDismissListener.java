/*
 * Forwards the popup window's dismiss event to the owning menu's onDismissed hook, which does
 * nothing unless a subclass overrides it.
 */
package app.dialog;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final ItemPopupMenu owner;

    public PopupDismissListener(ItemPopupMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.onDismissed();
    }

}
