package support;

import app.dialog.DialogBuilder;
import app.dialog.DispatchRunnable;
import app.map.MessageRunnable;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.stracks.sTracksDialog;
import com.cyratia.stracks.sTracksLayout;

import dialog.ProgressPopup;

/**
 * The offline tile download dialog: one check box per zoom 0..18 with the cached and needed tile
 * counts of the view; "Download" (DispatchRunnable 11) hands the checked zooms to the progress
 * popup, which runs WorkerTask 6.
 */
public final class TileDownloadState implements DialogInterface.OnClickListener {
    public final sTracksDialog dialog;
    public final MapTileView owner;
    public DialogBuilder tileDialog;
    public ProgressPopup popup;
    public LinearLayout container;
    public TextView countView;
    public Typeface typeface = Typeface.MONOSPACE;
    public final CheckBox[] checkBoxes = new CheckBox[19];
    // Tiles covering the view at each zoom.
    public final long[] tileCounts = new long[19];

    public TileDownloadState(sTracksDialog dialog) {
        this.dialog = dialog;
        this.owner = dialog.mapView;
    }

    public final void show() {
        tileDialog = new DialogBuilder(dialog, "Download Tiles");
        container = new LinearLayout(tileDialog.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        countView = new TextView(tileDialog.getContext());
        countView.setTextSize(17);
        countView.setText("Selected Tiles:  0");
        container.addView(countView);
        popup = new ProgressPopup(dialog, this);
        ((sTracksLayout) dialog).progressPopup = popup;
        int maxZ = Math.min(18, owner.maxZoom);
        for (int z = 0; z <= maxZ; z++) {
            long cached = owner.countTiles(z, z);
            tileCounts[z] = owner.countTileArea(z, z);
            checkBoxes[z] = tileDialog.createCheckBox();
            new MessageRunnable(this, checkBoxes[z], owner.format("%2d:  %d / %d", z, cached, tileCounts[z])).run();
        }
        tileDialog.setContentView(container);
        tileDialog.setPositiveButton("Download", this);
        tileDialog.setNegativeButton("Cancel", null);
        tileDialog.showDialog(false);
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        new DispatchRunnable(11, this).run();
    }
}
