/*
 * One class serves both view taps and dialog buttons. It picks its action by kind and casts owner
 * to the class that kind needs, so a handler built with the wrong owner throws ClassCastException
 * on its first click. Kinds 0, 1, 4, 5 and 6 act only in onClick(View), and kinds 2 and 3 act only
 * in onClick(DialogInterface, int); each method ignores the other's kinds. The password requests
 * of kinds 4 and 5 run through WorkerTask so the UI thread does not block.
 */
package support;

import android.content.DialogInterface;
import android.view.View;

import com.cyratia.activity.WayPointListActivity;
import app.track.AccountCallback;
import com.cyratia.share.activity.BookmarkClickListener;
import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksAccount;
import com.cyratia.stracks.sTracksActivity;

import core.LogUploader;

/**
 * Taps by kind: 0 the title text (account dialog), 1 the menu button (main menu); 2 the Cancel
 * button of WayPointListActivity's delete dialog (the list is read again); the account dialog's
 * OK (3, log in), New Password (4) and Send Password (5); 6 a dialog's help button (the help page file).
 */
public final class ClickHandler implements View.OnClickListener, DialogInterface.OnClickListener {

    public final Object owner;
    public final int kind;
    /**
     * The help page name for kind 6. The constructor does not set it, so the creator must assign
     * it before the button can be pressed, or startHelpWebView receives null.
     */
    public String file;

    public ClickHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((sTracksActivity) owner).showAccountDialog();
                break;
            case 1:
                ((sTracksActivity) owner).mainMenu.show(0, 0, 0);
                break;
            case 4:
                sTracksAccount account = (sTracksAccount) owner;
                // A new server client is built on every press, so a changed server setting applies
                // to the next request. WorkerTask kind 3 is paired with listener kind 3, and 4
                // with 4 below.
                new WorkerTask(3, new BookmarkClickListener(account.newServerClient(), account, 3)).startWorker();
                break;
            case 5:
                new WorkerTask(4, new BookmarkClickListener(((sTracksAccount) owner).accountEmailEdit, owner, 4)).startWorker();
                break;
            case 6:
                ((sTracksAccount) owner).startHelpWebView(file);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
                ((WayPointListActivity) owner).refresh();
                break;
            case 3:
                sTracksAccount account = (sTracksAccount) owner;
                // The typed values are copied into the account before writeConfig, so both the
                // saved settings and the login use them. The user name and e-mail are trimmed, but
                // the password is kept exactly as typed, spaces included.
                account.userName = account.accountUserEdit.getText().toString().trim();
                account.password = account.accountPasswordEdit.getText().toString();
                account.accountEmail = account.accountEmailEdit.getText().toString().trim();
                account.writeConfig(false);
                LogUploader login = new LogUploader(new AccountCallback(account), account.newServerClient(), null, null, 0);
                // The dialog is assigned before start(), so it is already set when the login
                // begins.
                login.dialog = dialog;
                login.start();
                break;
            default:
                break;
        }
    }
}
