package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One text row per label, for an ItemPopupMenu (icon, colour and press highlight per item) or an
 * ItemListDialog (the dialog's text colour and size).
 */
public final class ItemAdapter extends BaseAdapter {

    public final Object menu;
    public final Context context;
    public final CharSequence[] labels;

    public ItemAdapter(ItemPopupMenu menu, Context context, CharSequence[] labels) {
        this.menu = menu;
        this.context = context;
        this.labels = labels;
    }

    public ItemAdapter(ItemListDialog dialog, Context context, CharSequence[] items) {
        this.menu = dialog;
        this.context = context;
        this.labels = items;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setText(labels[position]);
        label.setGravity(Gravity.CENTER_VERTICAL);
        if (menu instanceof ItemPopupMenu) {
            ItemPopupMenu popup = (ItemPopupMenu) menu;
            label.setTextSize(popup.textSize);
            label.setTextColor((Integer) popup.textColors.get(position));
            label.setBackgroundColor(popup.backgroundColor);
            label.setPadding(popup.padding, popup.padding, popup.padding, popup.padding);
            label.setGravity(popup.gravity);
            int icon = (Integer) popup.icons.get(position);
            if (icon != 0) {
                label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                label.setCompoundDrawablePadding(popup.padding);
            }
            label.setOnTouchListener(new PressTouchListener(this, label));
        }
        else {
            ItemListDialog dialog = (ItemListDialog) menu;
            int dp = dialog.dpToPx(1);
            label.setTextSize(dialog.messageTextSize);
            label.setTextColor(dialog.textColor);
            label.setPadding(dp * 12, dp * 10, dp * 12, dp * 10);
        }
        return label;
    }
}
