/*
 * A plain ListPopupWindow subclass that ItemPopupMenu creates for its list.
 */
package app.dialog;

import android.content.Context;
import android.widget.ListPopupWindow;

public final class ItemPopupWindow extends ListPopupWindow {

    public ItemPopupWindow(Context context) {
        super(context);
    }

}
