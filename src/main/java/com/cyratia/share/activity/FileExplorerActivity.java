/*
 * Runs a one-screen file browser. onCreate picks the start folder and builds a ListView over the
 * files list, which showFolder refills in place before notifying the adapter, so the adapter and
 * the activity must share that same ArrayList. Taps and long presses go to listener classes that
 * call back into showFolder and viewFile, and back walks up the tree.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app folder ("folder" extra, default the app's files): folders first, a tap opens a folder
 * or views a file, a long press shows the file's details and actions.
 */
public class FileExplorerActivity extends Activity {

    public ListView fileList;
    public int density;
    public File folder;
    public final ArrayList<File> files = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rounds the display density to a whole number, so for example 2.625 becomes 3.
        density = (int) (getResources().getDisplayMetrics().density + 0.5f);
        String path = getIntent().getStringExtra("folder");
        folder = path != null ? new File(path) : getFilesDir();
        fileList = new ListView(this);
        fileList.setAdapter(new FileListAdapter(this, files, null));
        fileList.setOnItemClickListener(new FileClickListener(this, 0));
        fileList.setOnItemLongClickListener(new FileExplorerLongClickListener(this));
        setContentView(fileList);
        showFolder(folder);
    }

    public final void showFolder(File dir) {
        folder = dir;
        setTitle(dir.getPath());
        files.clear();
        // listFiles gives null for an unreadable path or one that is not a folder, and the list is
        // then left empty.
        File[] list = dir.listFiles();
        if (list != null) {
            // One sort by path followed by two passes keeps alphabetical order inside each group,
            // so [a.txt, b/, c/] becomes [b, c, a.txt].
            Arrays.sort(list);
            for (File f : list) if (f.isDirectory()) files.add(f);
            for (File f : list) if (!f.isDirectory()) files.add(f);
        }
        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
    }

    public final void viewFile(File file) {
        Intent intent = new Intent(this, FileViewerActivity.class);
        intent.putExtra("file_name", file.getPath());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Going back moves up one folder but stops at the app's files folder or the root, and from
        // there it leaves the activity.
        if (!folder.equals(getFilesDir()) && folder.getParentFile() != null) showFolder(folder.getParentFile());
        else super.onBackPressed();
    }

    public static String describeFile(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".trk")) return "Track";
        if (name.endsWith(".wpt")) return "Waypoint";
        if (name.endsWith(".gps")) return "GPS Recording";
        if (name.endsWith(".hgt.zip")) return "SRTM3 Elevation";
        if (name.endsWith(".png")) return "Map Tile";
        if (name.endsWith(".txt") || name.endsWith(".log")) return "Text";
        if (name.endsWith(".html")) return "HTML";
        return "File";
    }
}
