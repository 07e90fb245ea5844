/*
 * Shows a folder's track files as summary rows and acts on them. onCreate sets up the server
 * client and the web client from extras and prefs and builds the list. It then starts LoadTask,
 * which reads the rows off the UI thread into loadedFiles and loadedEntries; finishLoading copies
 * them into the adapter's lists. Later refreshes go through setBusy, which posts fillList, and
 * fillList re-reads the folder on the UI thread. Remote operations run as workers and report back
 * through updateList, showError or showMessage, and all of these post to handler.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import app.dialog.DialogBuilder;
import app.dialog.ItemClickDispatcher;
import app.dialog.ProgressDialogView;
import app.map.MapTimerTask;
import app.task.TypedTask;

import com.cyratia.share.activity.FileListAdapter;
import com.cyratia.share.activity.TrackListRequest;
import com.cyratia.share.activity.WorkerTask;

import core.LoadTask;
import core.LogUploader;
import net.BackgroundTask;
import support.DialogPostRunnable;
import support.StravaClient;
import support.UiPostRunnable;
import trackfile.TrackReader;

/**
 * The .trk files of "extra_track_folder", newest first, one summary row each. A tap returns the
 * file (extra_file_path, extra_selected_track) to the main activity (track list 9002, course
 * list 9008); a long press offers delete (into Trash), delete on the server or on Strava and the
 * uploads. With "extra_upload_mask" (1 sTracks server, 2 Strava) "extra_file_path" is uploaded
 * first. While "extra_current_track" records, its row is refreshed (MapTimerTask 2).
 */
public class TrackListActivity extends Activity implements Comparator<File> {

    public final int trackViewMode = 0;
    public int viewMode = 0;
    /**
     * The adapter's lists: trackEntries.get(i) is the row text of trackFiles.get(i), so both must
     * change together.
     */
    public final ArrayList<File> trackFiles = new ArrayList<File>();
    public final ArrayList<String> trackEntries = new ArrayList<String>();
    // The rows LoadTask reads off the UI thread; finishLoading shows them.
    public final ArrayList<File> loadedFiles = new ArrayList<File>();
    public final ArrayList<String> loadedEntries = new ArrayList<String>();
    /**
     * 1 shows miles; any other value shows kilometres (describeTrack).
     */
    public int unitSystem;
    public Handler handler;
    public FileListAdapter listAdapter;
    public ListView listView;
    public ProgressBar busyView;
    public StravaClient webClient;
    public BackgroundTask client;
    public boolean routeMode;
    /**
     * Whether the busy spinner shows; fillList reads it.
     */
    public boolean busy;
    public File folder;
    /**
     * Created only while a current track records; onDestroy cancels it.
     */
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        handler = new Handler();
        // The folder extra is required: a missing extra gives new File(null), which throws.
        folder = new File(intent.getStringExtra("extra_track_folder"));
        routeMode = folder.getName().equals("Courses");
        unitSystem = intent.getIntExtra("extra_unit_system", 0);
        setTitle(folder.getName());

        SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        // Server client for uploads and server deletes. Host and port come from the caller, the
        // credentials from the shared prefs.
        client = new BackgroundTask(this, this, 0, 0);
        client.host = intent.getStringExtra("extra_server_host");
        client.port = intent.getIntExtra("extra_server_port", 9667);
        client.user = prefs.getString("user", "");
        client.password = prefs.getString("password", "");
        webClient = new StravaClient(this, 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        busyView = new ProgressBar(this);
        busyView.setVisibility(View.GONE);
        layout.addView(busyView);
        listView = new ListView(this);
        listAdapter = new FileListAdapter(this, trackFiles, trackEntries);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ItemClickDispatcher(1, this));
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        layout.addView(listView);
        setContentView(layout);
        // The progress dialog stays up until finishLoading dismisses it.
        ProgressDialogView progress = new ProgressDialogView(this);
        progress.setMessage("Loading " + folder.getName());
        progress.progressStyle = 0;
        progress.show();
        LoadTask loader = new LoadTask(null, false, null, null, null, null, progress);
        // activity is set before start, so the worker has somewhere to put the rows it reads.
        loader.activity = this;
        loader.start();

        // Bit 1 uploads to the server and bit 2 to the web service; mask 3 starts both, server
        // first.
        int mask = intent.getIntExtra("extra_upload_mask", 0);
        String path = intent.getStringExtra("extra_file_path");
        if (path != null && (mask & 1) != 0) upload(new File(path));
        if (path != null && (mask & 2) != 0) new TypedTask(webClient, path, 4).startWorker();

        if (intent.getStringExtra("extra_current_track") != null) {
            timer = new Timer(true);
            // MapTimerTask kind 2 runs every 5 s after a first 5 s wait, on the timer's daemon
            // thread.
            timer.schedule(new MapTimerTask(2, this), 5000, 5000);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the periodic refresh once the activity is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    // On the UI thread (UiPostRunnable 5).
    public final void fillList() {
        // Reads the folder straight into the adapter's lists, parsing every file again. The notify
        // must follow so the list view sees the new sizes.
        readList(trackFiles, trackEntries);
        listAdapter.notifyDataSetChanged();
        busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    // The folder's tracks, newest first, and their rows.
    public final void readList(ArrayList<File> list, ArrayList<String> entries) {
        list.clear();
        entries.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorted with this activity's compare (newest modification first) before the filter,
            // so the .trk rows keep that order.
            Arrays.sort(files, this);
            for (File file : files) {
                // Other files and the Trash subfolder fail the suffix test and are skipped.
                if (!file.getName().endsWith(".trk")) continue;
                list.add(file);
                entries.add(describeTrack(file, false));
            }
        }
    }

    @Override
    public final int compare(File a, File b) {
        // b before a gives descending order: a file modified at 2000 sorts ahead of one at 1000.
        // Long.compare avoids the overflow that subtracting the times could cause.
        return Long.compare(b.lastModified(), a.lastModified());
    }

    // Name, then start date, distance (km, or mi for unit system 1) and moving time from the file
    // (detail adds the ascent).
    public final String describeTrack(File file, boolean detail) {
        // The whole file is read for each row.
        TrackReader reader = new TrackReader(file);
        reader.read();
        // Drops the four-character .trk suffix; readList only passes .trk files.
        String name = file.getName().substring(0, file.getName().length() - 4);
        // An empty track shows only its name, without a date or figures.
        if (reader.pointCount == 0) return name;
        // Milliseconds to whole minutes: 5,430,000 ms is 90 min, shown as 1:30 h.
        long minutes = reader.getDuration() / 60000L;
        String text = String.format(Locale.US, "%s\n%s   %.2f %s   %d:%02d h", name,
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(reader.beginTime)),
            reader.distance / 1000.0 * (unitSystem == 1 ? 0.621371192 : 1.0), unitSystem == 1 ? "mi" : "km", minutes / 60, minutes % 60);
        // The ascent stays in metres whatever the unit system.
        if (detail) text += String.format(Locale.US, "   %.0f m", reader.ascent);
        return text;
    }

    public final void onTrackClicked(int position, File file) {
        Intent data = new Intent();
        // The full path and the bare name both go back, so the caller can open the file and later
        // pass the name as extra_selected_track, which finishLoading looks for.
        data.putExtra("extra_file_path", file.getPath());
        data.putExtra("extra_selected_track", file.getName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Item ids 1 to 5 are the cases of onContextItemSelected; 5 is reached there as the
        // default.
        menu.add(0, 1, 0, "Delete");
        menu.add(0, 2, 0, "Delete on server");
        menu.add(0, 3, 0, "Upload to sTracks");
        menu.add(0, 4, 0, "Upload to Strava");
        menu.add(0, 5, 0, "Delete on Strava");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed row's position picks the file from the adapter's list.
        File file = trackFiles.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // The name without .trk is what identifies the track on the server, and it is the fallback
        // id for the web service.
        String name = file.getName().substring(0, file.getName().length() - 4);
        switch (item.getItemId()) {
            case 1:
                // Delete moves the file into the folder's Trash subfolder rather than removing it.
                // fillList then drops the row, since Trash does not end in .trk.
                File trash = new File(folder, "Trash");
                trash.mkdirs();
                file.renameTo(new File(trash, file.getName()));
                fillList();
                break;
            case 2:
                // The server delete runs as worker kind 15 with the track name.
                new WorkerTask(15, new TrackListRequest(this, name)).startWorker();
                break;
            case 3:
                upload(file);
                break;
            case 4:
                new TypedTask(webClient, file.getPath(), 4).startWorker();
                break;
            default:
                // The spinner shows until updateList or showError clears it.
                setBusy(true);
                // Uses the id saved in the shared prefs for this file name, or the track name when
                // none was saved.
                String id = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE).getString("strava_activity_" + file.getName(), name);
                new TypedTask(this, id, 5).startWorker();
                break;
        }
        return true;
    }

    // Sends the track file under its name into the user's folder on the server.
    public final void upload(File file) {
        // Sends one file under its own name through the server client set up in onCreate.
        new LogUploader(this, client, new File[] {file}, file.getName(), 2).start();
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
        // Callable from any thread: the flag is set here, but the refresh and the spinner change
        // are posted to the UI thread through handler.
        handler.post(new UiPostRunnable(this, null, 5));
    }

    // After a delete (kind 1 server, 2 Strava): the list is read again.
    public final void updateList(int kind, boolean busy) {
        // When a worker finishes with busy false, the spinner hides and the folder is read again
        // through setBusy.
        setBusy(busy);
    }

    // The rows LoadTask read are shown (DispatchRunnable 22).
    public final void finishLoading(ProgressDialogView dialog) {
        // The loading dialog from onCreate is closed first.
        dialog.dismiss();
        // Copied, not shared, so the worker's lists and the adapter's lists stay separate.
        trackFiles.clear();
        trackFiles.addAll(loadedFiles);
        trackEntries.clear();
        trackEntries.addAll(loadedEntries);
        listAdapter.notifyDataSetChanged();
        String selected = getIntent().getStringExtra("extra_selected_track");
        // Scrolls to the row of the track the caller had selected; without a match the list stays
        // at the top.
        for (int i = 0; selected != null && i < trackFiles.size(); i++)
            if (trackFiles.get(i).getName().equals(selected)) listView.setSelection(i);
    }

    public final void showError(String message) {
        // Workers may call this: the dialog and the spinner change are both posted to handler.
        showMessage("Error", message);
        setBusy(false);
    }

    public final void showMessage(String title, String message) {
        // The dialog is built here but shown from the UI thread by DialogPostRunnable.
        DialogBuilder dialog = new DialogBuilder(this, title);
        dialog.message = message;
        dialog.setPositiveButton("OK", null);
        handler.post(new DialogPostRunnable(dialog, 0));
    }
}
