/*
 * Handles a long press on an explorer entry by building and showing a dialog titled with the
 * file's name. The dialog shows an info line, a thin grey divider, and Open and Delete buttons.
 * Each button is a FileActionListener bound to the file, the dialog and an action code. Folders
 * use codes 1 and 3, files use 0 and 2. The listener always returns true, which marks the long
 * press as handled.
 */
package com.cyratia.share.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.dialog.DialogBuilder;

import java.io.File;

public final class FileExplorerLongClickListener
    implements AdapterView.OnItemLongClickListener {

    public FileExplorerLongClickListener(FileExplorerActivity activity) {
        explorer = activity;
    }

    @Override
    public final boolean
        onItemLongClick(AdapterView<?> parent, View view,
        int position, long id) {

        // The position maps straight to a File in the explorer's list, so every adapter item must
        // be a File.
        File file = (File) this.explorer.fileList
                .getItemAtPosition(position);
        View line;
        if (file.isDirectory()) {

            // listFiles returns null when the folder can't be read, so the count below falls back
            // to 0. For example, a folder with 3 entries shows "Folder  (Files: 3)".
            File files[] = file.listFiles();
            DialogBuilder dialog
                = new DialogBuilder(
                    this.explorer, file.getName()
                );
            dialog.titleTextSize = 22;

            String folder_info 
                = String.format("Folder  (Files: %d)",
                    files == null ? 0 : files.length
                );
            TextView info_text = dialog.createTextView();
            // Padding is in pixels, scaled by the explorer's density. A density of 3 gives 21 px
            // on the left and 15 px on the other sides.
            info_text.setPadding(this.explorer.density * 7,
                this.explorer.density * 5, this.explorer.density * 5,
                this.explorer.density * 5);
            info_text.setText(folder_info);
            info_text.setTextSize(19.0f);
            dialog.addContentView(info_text);
            line = new View(dialog.themeContext);
            line.setBackgroundColor(0xff777777);
            dialog.addContentView(line);

            // The height is set after addContentView because a freshly created View has no layout
            // params until it is added. Half a dp gives a hairline divider.
            line.getLayoutParams().height = dialog.dpToPx(0.5f);
            dialog.setPositiveButton("Open",
                new FileActionListener(this.explorer, file, dialog, 1));
            dialog.setNegativeButton("Delete",
                new FileActionListener(this.explorer, file, dialog, 3));
            dialog.showDialog(false);
        } else {

            DialogBuilder dialog
                = new DialogBuilder(
                    this.explorer, file.getName()
                );
            dialog.titleTextSize = 22;

            String type = FileExplorerActivity.describeFile(file);
            // The size uses grouping separators from the default locale, followed by two
            // non-breaking spaces. For example, 1234567 becomes "1,234,567  bytes" in an English
            // locale.
            String fileSize = String.format("%,d\u00A0\u00A0bytes", file.length());
            TextView info_text = dialog.createTextView();
            info_text.setPadding(this.explorer.density * 7,
                this.explorer.density * 5, this.explorer.density * 5,
                this.explorer.density * 5);
            info_text.setText("type:  " + type + "\nsize:  "
                + fileSize);
            info_text.setTextSize(19.0f);
            dialog.addContentView(info_text);

            line = new View(dialog.themeContext);
            line.setBackgroundColor(0xff777777);
            dialog.addContentView(line);

            line.getLayoutParams().height = dialog.dpToPx(0.5f);
            dialog.setPositiveButton("Open",
                new FileActionListener(this.explorer, file, dialog, 0));
            dialog.setNegativeButton("Delete",
                new FileActionListener(this.explorer, file, dialog, 2));
            dialog.showDialog(false);
        }
        return true;
    }

    /**
     * Supplies the list, the density and the context for every dialog this listener builds.
     */
    public final FileExplorerActivity explorer;
}
