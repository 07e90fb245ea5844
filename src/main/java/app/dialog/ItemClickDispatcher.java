/*
 * Routes a list item click by kind: kind 0 goes to a popup menu with the stored id, kind 1 goes to
 * the track list with the clicked File, and any other kind opens the way-point list's context menu
 * for the clicked row.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;

import java.io.File;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {

    final public Object target;
    final public int kind;

    public ItemClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (kind) {

            case 0:
                ItemPopupMenu menu = (ItemPopupMenu)target;
                // The popup closes before the callback when dismissOnSelect is set; position
                // indexes ids, which the add methods fill in step with labels.
                if(menu.dismissOnSelect)
                    menu.popup.dismiss();
                menu.onItemSelected(view, position, (Integer)menu.ids.get(position));
                break;

            case 1:
                TrackListActivity trackListActivity = (TrackListActivity) target;
                trackListActivity.onTrackClicked(position,((File)trackListActivity.listView.getItemAtPosition(position)));
                break;

            default:
                // show context menu
                WayPointListActivity activity = (WayPointListActivity) target;
                activity.listView.showContextMenuForChild(view);
                break;

        } // switch
    }

}
