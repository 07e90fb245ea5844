/*
 * Handles a tap on a row of the explorer list. It reads the File the adapter holds at that
 * position, sends folders to showFolder and anything else to viewFile, and does not read kind.
 */
package com.cyratia.share.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * A tap on a row of the file explorer: a folder opens, a file is shown in the viewer.
 */
public final class FileClickListener implements AdapterView.OnItemClickListener {

    public final FileExplorerActivity explorer;
    public final int kind;

    public FileClickListener(FileExplorerActivity explorer, int kind) {
        this.explorer = explorer;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) parent.getItemAtPosition(position);
        if (file.isDirectory()) explorer.showFolder(file);
        else explorer.viewFile(file);
    }
}
