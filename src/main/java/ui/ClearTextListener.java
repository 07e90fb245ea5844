/*
 * Empties the attached text field when its clear button is tapped and puts the focus back in it.
 */
package ui;

import android.view.View;
import android.widget.EditText;

import com.cyratia.stracks.sTracksLayout;

/**
 * Clear button beside a text field of the finish dialog: kind 0 the user name, kind 1 the password.
 */
public final class ClearTextListener implements View.OnClickListener {

    public final sTracksLayout activity;
    public final EditText editText;
    public final int kind;

    public ClearTextListener(sTracksLayout activity, EditText editText, int kind) {
        this.activity = activity;
        this.editText = editText;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        editText.setText("");
        // Focus returns to the emptied field so the user can type again at once.
        editText.requestFocus();
    }
}
