/*
 * Lists the waypoint files of one folder and acts on them. onCreate builds a three-button header
 * and the list, then reloadList reads the folder. refresh keeps wayPointFile and the Delete dialog
 * text pointing at an existing file. The static current lets logError reach the live activity and
 * post the error on its handler. Choices go back to the caller through setResult with the waypoint
 * name.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.ItemClickDispatcher;
import app.dialog.ProgressDialogView;
import app.dialog.TouchHandler;

import com.cyratia.share.activity.ErrorRunnable;
import com.cyratia.share.activity.FileListAdapter;
import com.cyratia.share.activity.WorkerTask;

import core.WayPointFileFilter;
import jobs.WayPointExportJob;
import net.BackgroundTask;
import support.PairHolder;

/**
 * The .wpt files of the "waypoint_folder" extra. Header: New (returns extra_new_waypoint),
 * sTracks (fetch from the server, ui.MessageDialog), Delete (the chosen waypoint, wayPointFile);
 * a tap on a row chooses it and offers show, delete, send all and delete on the server
 * (WorkerTask 16 and 17).
 */
public class WayPointListActivity extends Activity {

    /**
     * Set in onCreate and not cleared here, so logError reaches the list created last.
     */
    public static WayPointListActivity current;

    public Activity context;
    public File dataFolder;
    public Handler handler;
    public BackgroundTask task;
    public ListView listView;
    public File wayPointFile;
    public String titleInfo = "";
    /**
     * Texts for the header's Delete dialog; dialogMessage follows wayPointFile through refresh.
     */
    public String dialogTitle = "Delete Waypoint";
    public String dialogMessage = "";
    public String okText = "OK";
    public String cancelText = "Cancel";
    public final ArrayList<File> files = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        context = this;
        handler = new Handler();
        dataFolder = new File(getIntent().getStringExtra("waypoint_folder"));

        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        // Server client: host and credentials from the shared prefs, a fixed port.
        task = new BackgroundTask(this, this, 0, 0);
        task.host = prefs.getString("server_host", "");
        task.port = 9667;
        task.user = prefs.getString("user", "");
        task.password = prefs.getString("password", "");
        titleInfo = task.user;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this);
        // One touch handler serves all three buttons, so the ids set below are the only thing that
        // tells them apart.
        TouchHandler touch = new TouchHandler(5, this);
        String[] labels = {"New", "sTracks", "Delete"};
        for (int i = 0; i < 3; i++) {
            TextView button = new TextView(this);
            // The three buttons get consecutive ids from this base, in label order.
            button.setId(2131099837 + i);
            button.setText(labels[i]);
            button.setTextSize(18);
            button.setTextColor(Color.BLACK);
            button.setBackgroundColor(Color.WHITE);
            button.setPadding(20, 20, 20, 20);
            button.setOnTouchListener(touch);
            // Width 0 with weight 1 splits the header into three equal parts.
            header.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        layout.addView(header);
        listView = new ListView(this);
        // null in place of row texts, unlike the track list.
        listView.setAdapter(new FileListAdapter(this, files, null));
        listView.setOnItemClickListener(new ItemClickDispatcher(2, this));
        registerForContextMenu(listView);
        layout.addView(listView);
        setContentView(layout);
        // Runs after setContentView because it goes through listView's adapter.
        reloadList();
    }

    public final void reloadList() {
        files.clear();
        // listFiles returns null for a missing or unreadable folder, and that leaves the list
        // empty.
        File[] list = dataFolder.listFiles(new WayPointFileFilter(0));
        if (list != null) {
            // Natural File order compares paths, so the rows come out by name.
            Arrays.sort(list);
            files.addAll(Arrays.asList(list));
        }
        ((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
        refresh();
    }

    // The chosen waypoint (first one until a row is tapped) is what Delete asks about.
    public final void refresh() {
        setTitle("Waypoints (" + files.size() + ")");
        // Keeps the earlier choice while its file exists. After a delete it falls back to the
        // first file, or to a placeholder named "-" in an empty folder, so wayPointFile is never
        // null here.
        if (wayPointFile == null || !wayPointFile.exists())
            wayPointFile = files.size() > 0 ? files.get(0) : new File(dataFolder, "-");
        // "Home.wpt" shows as "Home" in the dialog.
        dialogMessage = wayPointFile.getName().replace(".wpt", "");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // The long-pressed row becomes the chosen waypoint before the menu opens, so the header's
        // Delete then asks about it too.
        wayPointFile = files.get(((AdapterView.AdapterContextMenuInfo) info).position);
        refresh();
        menu.add(0, 1, 0, "Show");
        menu.add(0, 2, 0, "Delete");
        menu.add(0, 3, 0, "Send all to server");
        menu.add(0, 4, 0, "Delete on server");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        File file = files.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case 1:
                Intent data = new Intent();
                // Show returns only the name; the map activity opens <name>.wpt itself.
                data.putExtra("waypoint_name", file.getName().replace(".wpt", ""));
                setResult(RESULT_OK, data);
                finish();
                break;
            case 2:
                // Deleted outright, not moved to a trash folder. reloadList then moves the choice
                // on through refresh.
                file.delete();
                reloadList();
                break;
            case 3:
                ProgressDialogView progress = new ProgressDialogView(this);
                progress.setMessage("Send Waypoints");
                progress.setProgressFormat("%d / %d kb");
                // Worker kind 16 gets the dialog, which reports in kb, and tmp.wpt.out in the
                // folder as its output file.
                new WorkerTask(16, new WayPointExportJob(this, progress, new File(dataFolder, "tmp.wpt.out"))).startWorker();
                break;
            default:
                // Worker kind 17 gets the file name and this activity.
                new WorkerTask(17, new PairHolder(file.getName(), this)).startWorker();
                break;
        }
        return true;
    }

    // Errors of the server jobs: logged and shown.
    public static void logError(String message) {
        // Every message is logged, even with no activity.
        Log.e("sTracks", "waypoints: " + message);
        WayPointListActivity activity = current;
        // Shown only while an activity exists; messages starting with send_wp_files are only
        // logged.
        if (activity != null && message != null && !message.startsWith("send_wp_files"))
            activity.handler.post(new ErrorRunnable(activity, message, 2));
    }
}
