/*
 * Runs a queued job for the BLE scan screen, with reset() as the entry point and owner cast to
 * BleScanActivity. Only kind 7 does any work: it wires a new DeviceScanCallback and the adapter's
 * LE scanner into the owner, then starts the scan with the stored filters and settings.
 */
package com.cyratia.share.activity;

import android.bluetooth.le.ScanSettings;
import android.graphics.Color;

import app.ble.BleScanActivity;
import app.ble.DeviceScanCallback;
import app.dialog.FieldValue;

import tasks.DelayedMessage;

import java.util.ArrayList;

/**
 * Background job of the scan screen. Kind 7 starts the LE scan with the given filters.
 */
public final class ActivityTask extends FieldValue {
    public final Object owner;
    public final ArrayList filters;
    public final ScanSettings settings;
    public final int kind;

    public ActivityTask(Object owner, ArrayList filters, ScanSettings settings, int kind) {
        super(1);
        this.owner = owner;
        this.filters = filters;
        this.settings = settings;
        this.kind = kind;
    }

    @Override
    public final void reset() {
        switch (kind) {
            case 7:
                BleScanActivity scan = (BleScanActivity) owner;
                try {
                    // The callback and scanner are stored on the activity before startScan, so the
                    // activity holds the same objects the running scan uses.
                    scan.scanCallback = new DeviceScanCallback(scan);
                    scan.leScanner = scan.bluetoothAdapter.getBluetoothLeScanner();
                    scan.leScanner.startScan(filters, settings, scan.scanCallback);
                } catch (Exception e) {
                    // Any failure lands here, including the NullPointerException from a null
                    // scanner. It is posted through the activity's handler in red, with the
                    // exception message appended to errorText.
                    scan.handler.post(new DelayedMessage(scan, scan.errorText + " (" + e.getMessage() + ")", Color.RED, 2));
                }
                break;
            default:
                break;
        }
    }
}
