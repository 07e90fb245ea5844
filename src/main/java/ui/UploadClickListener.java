/*
 * Reads the finish dialog's fields in a fixed order and stores them in the activity before calling
 * finishTrack. As a result, the track name, email and account are already set when finishing
 * starts.
 */
package ui;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyratia.stracks.sTracksLayout;

/**
 * OK of the finish dialog: the track takes the name typed in, the sTracks account a user name typed
 * in with a password (else the logged-in account stays), and the track is finished with the checked
 * upload targets as the upload mask (1 sTracks, 2 Strava; finishTrack hands it to startTrackUpload).
 */
public final class UploadClickListener implements DialogInterface.OnClickListener {

    public final sTracksLayout activity;
    public final CheckBox stracksBox, stravaBox;
    public final EditText userNameText, passwordText, trackNameText, emailText;

    public UploadClickListener(sTracksLayout activity, CheckBox stracksBox, CheckBox stravaBox, EditText userNameText,
            EditText passwordText, EditText trackNameText, EditText emailText) {
        this.activity = activity;
        this.stracksBox = stracksBox;
        this.stravaBox = stravaBox;
        this.userNameText = userNameText;
        this.passwordText = passwordText;
        this.trackNameText = trackNameText;
        this.emailText = emailText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is trimmed, and blank input keeps the existing track name.
        String name = trackNameText.getText().toString().trim();
        if (!name.equals("")) {
            activity.trackName = name;
        }
        String email = emailText.getText().toString().trim();
        if (!email.equals("")) {
            activity.accountEmail = email;
        }
        // Example: both boxes checked give mask 3, only Strava gives 2, and neither gives 0.
        int mask = 0;
        if (stracksBox.isChecked()) {
            mask |= 1;
            String user = userNameText.getText().toString().trim();
            // The password is not trimmed, unlike the other fields, so leading or trailing blanks
            // stay part of it.
            String password = passwordText.getText().toString();
            // Both fields must be filled. A user name without a password leaves the stored account
            // unchanged.
            if (!user.equals("") && !password.equals("")) {
                activity.userName = user;
                activity.password = password;
            }
            // The config is written whenever the sTracks box is checked, even when no new account
            // was entered.
            activity.writeConfig(false);
        }
        if (stravaBox.isChecked()) {
            mask |= 2;
        }
        // finishTrack runs on every OK, including with mask 0.
        activity.finishTrack(mask, null, null);
    }
}
