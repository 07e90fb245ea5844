/*
 * Builds a dialog listing the sensors found by a search over channel types 0 to 3, with one
 * tappable row per sensor. Each row's tag is its index in found, so onClick gets back the device
 * info. It then stores the sensor's name in the activity field for its type, writes the
 * configuration and sends the service an ant_connect command with the type and name. Finally it
 * closes the dialog.
 */
package com.cyratia.share1.ant;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DialogBuilder;

import com.cyratia.stracks.sTracksBasic;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;

import java.util.ArrayList;

/**
 * The ANT+ sensor setup: lists the sensors the search finds; a tap saves the sensor's name for its
 * type (ant_<type>_connect_name) and has the data service connect it.
 */
public final class AntSensorDialog implements View.OnClickListener {
    // by channel type: 0 temperature, 1 heart rate, 2 power, 3 cadence
    public static final String[] labels = { "Temperature", "Heart Rate", "Power", "Cadence" };

    public final Activity activity;
    public final ArrayList<AsyncScanResultDeviceInfo> found = new ArrayList<>();
    public DialogBuilder dialog;

    public AntSensorDialog(Activity activity) {
        this.activity = activity;
    }

    public final void show() {
        dialog = new DialogBuilder(activity, "ANT+ Sensors");
        for (int type = 0; type < 4; type++) {
            // Rows follow the search order: all type 0 sensors first, then types 1, 2 and 3.
            found.addAll(AntPluginPcc.search(type));
        }
        if (found.size() == 0) {
            dialog.message = "No ANT+ sensor found.";
        } else {
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < found.size(); i++) {
                AsyncScanResultDeviceInfo info = found.get(i);
                TextView row = dialog.createTextView();
                // labels is indexed by info.type; for example, a type 1 sensor named HRM with
                // device number 123 reads "Heart Rate:  HRM  (123)".
                row.setText(labels[info.type] + ":  " + info.name + "  (" + info.getAntDeviceNumber() + ")");
                row.setTextSize(16.0f);
                row.setPadding(dialog.dpToPx(8), dialog.dpToPx(8), dialog.dpToPx(8), dialog.dpToPx(8));
                // The index tag links the row back to its entry in found in onClick.
                row.setTag(Integer.valueOf(i));
                row.setOnClickListener(this);
                list.addView(row);
            }
            dialog.addContentView(list);
        }
        dialog.setNegativeButton("Done", null);
        dialog.showDialog(false);
    }

    @Override
    public final void onClick(View view) {
        AsyncScanResultDeviceInfo info = found.get(((Integer) view.getTag()).intValue());
        // The activity must be an sTracksBasic, or the cast throws a ClassCastException.
        sTracksBasic basic = (sTracksBasic) activity;
        switch (info.type) {
            case 0:
                basic.antTempConnectName = info.name;
                break;
            case 1:
                basic.antHrateConnectName = info.name;
                break;
            case 2:
                basic.antPowerConnectName = info.name;
                break;
            // Type 3, and any type not matched above, sets the cadence name.
            default:
                basic.antCadenceConnectName = info.name;
                break;
        }
        basic.writeConfig(false);
        // The type is sent as text, e.g. "2" for a power meter.
        basic.sendServiceCommand("ant_connect", "" + info.type, info.name);
        dialog.dismiss();
    }
}
