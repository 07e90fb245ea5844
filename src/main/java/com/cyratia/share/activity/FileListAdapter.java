/*
 * Shows one TextView row per File, and getItem returns the File itself so click listeners can cast
 * it. The text comes from labels at the same index when that list is long enough; otherwise, or
 * when labels is null, the file name is shown.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of files: the item is the File, the row shows labels[i] (or the file name).
 */
public final class FileListAdapter extends BaseAdapter {

    public final Activity activity;
    public final List<File> files;
    public final List<String> labels;

    public FileListAdapter(Activity activity, List<File> files, List<String> labels) {
        this.activity = activity;
        this.files = files;
        this.labels = labels;
    }

    @Override
    public final int getCount() {
        return files.size();
    }

    @Override
    public final Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView, which every row built here is.
        TextView row = view instanceof TextView ? (TextView) view : new TextView(activity);
        // Converts 8 dp to pixels, so for example density 2.0 gives 16.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(17);
        row.setText(labels != null && position < labels.size() ? labels.get(position) : files.get(position).getName());
        return row;
    }
}
