package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import sensor.SensorConnection;

/**
 * Listener of the Bluetooth sensor setup. Kind 0: scan button, and the dialog's show and dismiss;
 * kind 1: done button; kind 3: reset button; kind 2: device messages of the sensor of the chosen type (state, battery).
 */
public final class ScanScreenListener extends BroadcastReceiver implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    public final SensorScanDialog owner;
    public final int kind;

    public ScanScreenListener(SensorScanDialog owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                owner.toggleScan();
                break;
            case 3:
                owner.resetAdapter();
                break;
            default:
                owner.done();
                break;
        }
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        owner.refreshUi();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.activity.unregisterReceiver(owner.receiver);
        owner.handler.removeCallbacksAndMessages(null);
        if (owner.dialog.positiveButton.getText().toString().equals("Stop")) {
            owner.leScanner.stopScan(owner.scanCallback);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!SensorConnection.keys[owner.type].equals(intent.getStringExtra("sensor"))) {
            return;
        }
        String status = "" + intent.getStringExtra("status");
        String data = "" + intent.getStringExtra("data");
        if (status.equals("data")) {
            owner.state = 2;
            if (data.startsWith("bat ")) {
                owner.setBattery(data.substring(4));
            }
        } else {
            owner.state = status.equals("connected") ? 1 : 0;
        }
        owner.connected = owner.state > 0;
        owner.dialog.negativeButton.setText(owner.state < 1 ? "Done" : owner.doneText);
        owner.updateInfo();
    }
}
