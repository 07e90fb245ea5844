/*
 * Sends a dialog button press on to sTracksConfig, choosing the call by the kind fixed at
 * construction, so one class serves both the group list and every group's OK button.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;

/**
 * Buttons of the settings screen: kind -1 is the group list (which = group to open), any other
 * kind is the OK button of that group's dialog.
 */
public final class SettingsListener implements DialogInterface.OnClickListener {

    public final sTracksConfig owner;
    public final int kind;

    public SettingsListener(sTracksConfig owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For the list, the group comes from which; for OK it comes from kind, because there which
        // only names the pressed button.
        switch (kind) {
            case -1:
                owner.openSettings(which);
                break;

            default:
                owner.saveSettings(kind);
                break;
        }
    }
}
