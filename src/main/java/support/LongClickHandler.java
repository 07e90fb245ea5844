/*
 * Long-press listener for the two title bar views, choosing its action by kind. Both known kinds
 * return true, which consumes the press so no normal click follows. Any other kind returns false
 * and leaves the event to the view.
 */
package support;

import android.view.View;

import com.cyratia.stracks.sTracksActivity;

/**
 * Long press on the title bar by kind: 0 the title text shows the app info (release notes), 1 the
 * menu button opens the settings.
 */
public final class LongClickHandler implements View.OnLongClickListener {

    public final int kind;
    public final sTracksActivity activity;

    public LongClickHandler(int kind, sTracksActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                activity.startFileViewer(activity.releaseNotesFile);
                return true;
            case 1:
                activity.openSettings();
                return true;
            default:
                return false;
        }
    }
}
