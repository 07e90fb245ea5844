package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Passes each newly found device of a scan to the scan screen once. Devices without a name are
 * listed only when showAll is set.
 */
public final class DeviceScanCallback extends ScanCallback {
    public final BleScanActivity owner;

    public DeviceScanCallback(BleScanActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        if (owner.foundDevices.contains(address)) {
            return;
        }
        String name = device.getName();
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (name == null) {
            if (!owner.showAll) {
                return;
            }
            name = address;
        }
        owner.foundDevices.add(address);
        owner.deviceNames.add(name);
        // the subtitle holds the address of the sensor set up for the chosen type
        owner.onScanResult(address, name, owner.connected && address.equals(owner.subtitleText));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        owner.onMessage(owner.errorText + " (" + errorCode + ")");
    }
}
