/*
 * Handles one button of a file's detail dialog. Kind 0 views the file and kind 1 shows it as a
 * folder, while every other kind deletes the file and then redraws the explorer's current folder
 * so the list matches the disk.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;

import app.dialog.DialogBuilder;

import java.io.File;

/**
 * The buttons of the file detail dialog: kind 0 views the file, 1 opens the folder, 2 and 3
 * delete the file or the (empty) folder.
 */
public final class FileActionListener implements DialogInterface.OnClickListener {

    public final FileExplorerActivity explorer;
    public final File file;
    public final DialogBuilder dialog;
    public final int kind;

    public FileActionListener(FileExplorerActivity explorer, File file, DialogBuilder dialog, int kind) {
        this.explorer = explorer;
        this.file = file;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                explorer.viewFile(file);
                break;
            case 1:
                explorer.showFolder(file);
                break;
            // Kinds 2, 3 and any unknown kind end here. The current folder is redrawn whether or
            // not delete succeeded, so a failed delete simply leaves the row in place.
            default:
                file.delete();
                explorer.showFolder(explorer.folder);
                break;
        }
    }
}
