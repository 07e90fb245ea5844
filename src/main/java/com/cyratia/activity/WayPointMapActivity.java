/*
 * Edits one waypoint on a map. onCreate picks the start position (saved file, home extras, or the
 * given position) and sets up the map with an overlay that shares the same Location object. It
 * then starts the altitude lookup as a worker. Here moves that Location to the map centre and
 * looks the altitude up again; Save writes the file and returns the name; List opens the list. The
 * list's result either loads a saved waypoint or starts a new one at the centre.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import com.cyratia.share.activity.WorkerTask;

import data.WayPoint;
import support.MapTileView;

/**
 * Shows one waypoint ("waypoint_name") on a map at "waypoint_zoom": an existing .wpt file of that
 * name, else the "waypoint_latitude/longitude" position (or "waypoint_home_*" for Home). "Here"
 * moves it to the map centre, "Save" writes WayPoints/<name>.wpt and returns, "List" opens the
 * waypoint list. The altitude comes from the SRTM3 tiles (WorkerTask 18).
 */
public class WayPointMapActivity extends Activity implements View.OnClickListener {

    public MapTileView mapView;
    public WayPointOverlay overlay;
    public ElevationLookup elevation;
    /**
     * Shared with the overlay: changing its fields moves the marker on the next draw.
     */
    public Location location;
    public EditText nameText;
    public File folder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras every default below applies.
        if (extras == null) extras = new Bundle();
        String name = extras.getString("waypoint_name", "Waypoint");
        // Tiles default to a folder in the app's files; waypoints live in WayPoints beside it.
        File srtm = new File(extras.getString("waypoint_srtm3_path", new File(getFilesDir(), "srtm3").getPath()));
        folder = new File(srtm.getParentFile(), "WayPoints");
        elevation = new ElevationLookup(srtm, extras.getString("waypoint_srtm3_url", ""));

        location = new Location("gps");
        // -9999 marks the altitude as unknown until the lookup sets it. Without position extras a
        // new waypoint stays at Location's default 0,0.
        location.setAltitude(-9999.0);
        File file = new File(folder, name + ".wpt");
        if (file.exists()) {
            WayPoint waypoint = new WayPoint();
            waypoint.read(file);
            location = waypoint.location;
        } else if (name.equals("Home") && extras.containsKey("waypoint_home_latitude")) {
            location.setLatitude(extras.getDouble("waypoint_home_latitude"));
            location.setLongitude(extras.getDouble("waypoint_home_longitude"));
        } else if (extras.containsKey("waypoint_latitude")) {
            location.setLatitude(extras.getDouble("waypoint_latitude"));
            location.setLongitude(extras.getDouble("waypoint_longitude"));
        }

        File maps = new File(extras.getString("waypoint_maps_path", new File(getFilesDir(), "maps").getPath()));
        mapView = new MapTileView(this, this, "OSM Road", maps, 1);
        overlay = new WayPointOverlay(mapView);
        overlay.name = name;
        overlay.location = location;
        mapView.overlay = overlay;
        // Zoom defaults to 15.
        mapView.setZoom(extras.getInt("waypoint_zoom", 15));
        mapView.setCenter(location.getLatitude(), location.getLongitude());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the map take all the space the bottom row leaves.
        layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout row = new LinearLayout(this);
        nameText = new EditText(this);
        nameText.setText(name);
        nameText.setSingleLine();
        row.addView(nameText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        String[] labels = {"Here", "Save", "List"};
        for (int i = 0; i < 3; i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            // Ids 1 to 3 are what onClick switches on; onActivityResult finds Here by id 1.
            button.setId(i + 1);
            button.setOnClickListener(this);
            row.addView(button);
        }
        layout.addView(row);
        setContentView(layout);

        // Worker kind 18 looks up the start position's altitude off the UI thread, because
        // ElevationLookup may download a tile.
        new WorkerTask(18, this).startWorker();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1:
                // Here: the map centre becomes the position. The altitude is reset to unknown on
                // both the location and the overlay, so no old height shows while the new lookup
                // runs.
                location.setLatitude(mapView.centerLat);
                location.setLongitude(mapView.centerLon);
                location.setAltitude(-9999.0);
                overlay.altitude = -9999.0;
                // postInvalidate works from any thread.
                mapView.postInvalidate();
                new WorkerTask(18, this).startWorker();
                break;
            case 2:
                WayPoint waypoint = new WayPoint();
                // Trimmed, so " Home " saves as Home.wpt.
                waypoint.name = nameText.getText().toString().trim();
                waypoint.location = location;
                // The folder may not exist yet when the first waypoint is saved.
                folder.mkdirs();
                waypoint.write(new File(folder, waypoint.name + ".wpt"));
                Intent data = new Intent();
                data.putExtra("waypoint_name", waypoint.name);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                Intent intent = new Intent(this, WayPointListActivity.class);
                intent.putExtra("waypoint_folder", folder.getPath());
                // The list's answer arrives in onActivityResult.
                startActivityForResult(intent, 1);
                break;
        }
    }

    // From the list: New starts a new waypoint at the map centre, Show opens the chosen one.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        String name = data.getStringExtra("waypoint_name");
        // New returns no name, so one is made from the folder's entry count: with 3 entries the
        // new one is "Waypoint 4". list() counts every entry, not only .wpt files.
        if (name == null) name = "Waypoint " + (folder.list() == null ? 1 : folder.list().length + 1);
        nameText.setText(name);
        overlay.name = name;
        File file = new File(folder, name + ".wpt");
        if (file.exists()) {
            WayPoint waypoint = new WayPoint();
            waypoint.read(file);
            // set copies into the shared object instead of replacing it, so the overlay keeps
            // drawing the same Location.
            location.set(waypoint.location);
            mapView.setCenter(location.getLatitude(), location.getLongitude());
            overlay.altitude = location.getAltitude();
            mapView.postInvalidate();
        } else {
            // Otherwise it acts as Here: the new waypoint moves to the map centre and its altitude
            // is looked up.
            onClick(findViewById(1));
        }
    }
}
