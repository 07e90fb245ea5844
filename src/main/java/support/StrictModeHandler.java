package support;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import com.cyratia.stracks.sTracksActivity;

/**
 * Developer builds (package ending "devel"): every StrictMode VM violation goes to the log file.
 */
public final class StrictModeHandler implements StrictMode.OnVmViolationListener {

    public final sTracksActivity activity;

    public StrictModeHandler(sTracksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVmViolation(Violation violation) {
        activity.logMessage("StrictMode: " + violation);
    }
}
