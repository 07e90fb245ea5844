/*
 * Collects menu entries into parallel lists and shows them in a modal ListPopupWindow, building
 * the adapter and window on the first show and reusing them afterwards. Subclasses implement
 * onItemSelected, which the kind-0 ItemClickDispatcher calls with the row view, position and
 * stored id; onDismissed is reached through PopupDismissListener. Items should be added before the
 * first show, because the label array is copied only then.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListPopupWindow;

import java.util.ArrayList;

public abstract class ItemPopupMenu {

    public final ContextThemeWrapper context;
    public final Handler handler;
    public View anchor;
    public int animationStyle = 0;
    public int width, height, textSize, padding;
    public boolean dismissOnSelect = true;
    public boolean showChecks = false;
    public int gravity = Gravity.CENTER_VERTICAL;

    public int backgroundColor = Color.WHITE;
    public int textColor = Color.BLACK;

    public CharSequence[] itemLabels = null;
    /**
     * Parallel lists indexed by item position; each add method appends exactly one entry to all
     * four, so they stay the same length.
     */
    public final ArrayList labels,icons,ids,textColors;
    public ItemPopupWindow popup;
    public ItemAdapter adapter = null;

    /**
     * Index 0 holds 0; the constructor always uses index 2, Holo Light.
     */
    public static final int[] themeIds = {
            0,
            android.R.style.Theme_Holo,
            android.R.style.Theme_Holo_Light,
            android.R.style.Theme_Material,
            android.R.style.Theme_Material_Light
    };

    public ItemPopupMenu(Context context) {
        super();
        this.context = new ContextThemeWrapper(context, themeIds[2]);
        handler = new Handler();
        labels = new ArrayList<>();
        icons = new ArrayList<>();
        ids = new ArrayList<>();
        textColors = new ArrayList<>();
        width = dpToPx(200);
        height = ListPopupWindow.WRAP_CONTENT;
        textSize = 18;
        padding = dpToPx(7);
        backgroundColor = Color.WHITE;
        textColor = Color.BLACK;
    }

    public final void addItem(CharSequence text, int icon, int id) {
        labels.add(text);
        icons.add(icon);
        ids.add(id);
        textColors.add(textColor);
    }

    public final void addColoredItem(CharSequence text, int color, int id) {
        labels.add(text);
        icons.add(0);
        textColors.add(color);
        ids.add(id);
    }

    abstract public void onItemSelected(View v,int pos,int ID);

    public void onDismissed() {
    }

    /**
     * Scales by densityDpi/160 and rounds to the nearest pixel; e.g. 200 dp at 320 dpi gives 400
     * px.
     */
    public final int dpToPx(float f) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        return (int) (f * (density / 160f) + 0.5);
    }

    public final void setWidthDp(int width) {
        this.width = dpToPx(width);
    }


    public final void show(int x,int y,int animationStyle) {
        if (adapter == null) {
            itemLabels = (CharSequence[]) labels.toArray(new CharSequence[0]);
            adapter = new ItemAdapter(this, context, itemLabels);
            popup = new ItemPopupWindow(context);
            popup.setAdapter(adapter);
            popup.setModal(true);
            popup.setWidth(width);
            popup.setHeight(height);
            popup.setAnchorView(anchor);
            popup.setHorizontalOffset(0);
            popup.setVerticalOffset(0);
            if(this.animationStyle != 0)
                popup.setAnimationStyle(this.animationStyle);
            popup.setOnItemClickListener(new ItemClickDispatcher(0, this));
            popup.setOnDismissListener(new PopupDismissListener(this));
        }

        // An x of 1 or -1 becomes 1000 or -1000 and a y of -1 becomes -100, pushing the popup far
        // to one side or upward; a zero leaves the offset as it was, so offsets from an earlier
        // show carry over.
        x = x==1?1000:x; x = x==-1?-1000:x;
        y = y==-1?-100:y;
        if (x != 0)
            popup.setHorizontalOffset(x);
        if (y != 0)
            popup.setVerticalOffset(y);
        // A nonzero argument replaces the animation style for this show and every later one.
        if(animationStyle != 0)
            popup.setAnimationStyle(animationStyle);
        popup.show();
    }
}
