/*
 * Builds a one-line or two-line message from the DeviceManager's remote version and build time, or
 * from the version passed in, and shows it in a "Software Update" dialog with a single OK button
 * that closes it.
 */
package update;

import android.app.Activity;

import app.dialog.DialogBuilder;

import support.DeviceManager;

/**
 * Tells about the version the update server offers (on the UI thread). show: a newer version
 * was found, version is its number or -1 for a newer developer build; otherwise the developer
 * channel was asked on demand and its build is shown as it is.
 */
public final class UpdateRunnable implements Runnable {

    public final DeviceManager versionInfo;
    public final boolean show;
    public final float version;

    public UpdateRunnable(DeviceManager versionInfo, boolean show, float version) {
        this.versionInfo = versionInfo;
        this.show = show;
        this.version = version;
    }

    @Override
    public final void run() {
        String text;
        // show is tested first, so version is ignored when show is false; a negative version only
        // picks the developer-build text when show is true.
        if (!show) text = "Developer version " + versionInfo.remoteVersion + "\nbuild " + versionInfo.remoteBuildTime;
        else if (version < 0) text = "A new developer build is available:\n" + versionInfo.remoteBuildTime;
        else text = "A new version is available: " + version;
        // The context is cast to Activity, so the DeviceManager must hold an Activity here or the
        // cast throws ClassCastException.
        DialogBuilder dialog = new DialogBuilder((Activity) versionInfo.context, "Software Update");
        dialog.message = text;
        dialog.setPositiveButton("OK", null);
        dialog.showDialog(false);
    }
}
