/*
 * Receives Android GATT events for a BluetoothLeService, logs them through service.log and passes
 * results on as service broadcasts. Connection changes drive the service's reconnect flow: an
 * error broadcasts ACTION_ERROR, a connect records lastAddress and starts service discovery, and a
 * disconnect either reconnects or closes. Writes report completion by setting
 * characteristicWritten or descriptorWritten on the service, fields this callback shares with it.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.cyratia.share.bluetooth.BluetoothLeService;

public final class GattCallback extends BluetoothGattCallback {
    public final BluetoothLeService service;

    public GattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BluetoothDevice device = gatt.getDevice();

        service.log("onConnectionStateChange");
        service.log("status = " + status);
        service.log("newState = " + newState);
        // Any non-success status ends here whatever newState is: the error goes out as
        // ACTION_ERROR with the status in its text, and only status 22 also starts a reconnect.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String errorMessage = "Connect Failed (" + status + ")";
            service.log(errorMessage);
            service.broadcastDevice("ACTION_ERROR", device, errorMessage);
            if (status == 22) {
                service.reconnect();
            }
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.log("STATE_CONNECTED");

            service.lastAddress = device.getAddress();
            String message = "";
            // The connect broadcast carries the reconnect count, e.g. "3", or an empty string when
            // it is 0; the counter is reset only after the broadcast so receivers still see it.
            if (service.reconnectCount > 0) {
                message = "" + service.reconnectCount;
            }
            service.broadcastDevice("ACTION_CONNECTED", device, message);

            service.reconnectCount = 0;

            // Discovery runs on service.gatt, not on the gatt argument; when it cannot start, the
            // argument is closed.
            boolean discoverResult = service.gatt.discoverServices();
            if (!discoverResult) {
                service.log("discoverServices FAILED");
                gatt.close();
            }
        }

        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.log("STATE_DISCONNECTED");
            service.log("addr = " + service.address);
            // With service.address non-empty the drop is logged as unexpected and handed to
            // reconnect without closing gatt; with it empty, lastAddress is cleared,
            // ACTION_DISCONNECTED is broadcast and the handle closed.
            if (!service.address.equals("")) {
                service.log("UNEXPECTED DISCONNECT");
                service.reconnect();
            }
            else {
                service.log("broadcast");
                service.lastAddress = "";
                service.broadcastDevice("ACTION_DISCONNECTED", device, null);
                gatt.close();
            }
        }
    }

    @Override
    public final void onServiceChanged(BluetoothGatt gatt) {
        service.log("onServiceChanged");
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.log("onServicesDiscovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The broadcast carries no device or text; failures are only logged.
            service.broadcastDevice("ACTION_SERVICES_DISCOVERED", null, null);
        } else {
            service.log("ERROR: status = " + status);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String uuid = BluetoothLeService.shortUuid(characteristic);
        service.log("onCharacteristicRead");
        service.log("uuid = " + uuid);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastData(characteristic);
        } else {
            service.log("ERROR: read status = " + status);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications from the control characteristic are logged, but every notification is
        // broadcast, so other frequent values add no log lines.
        boolean verbose = characteristic.getUuid().toString().equals(BluetoothLeService.controlUuid);
        if (verbose) {
            service.log("onCharacteristicChanged " + BluetoothLeService.shortUuid(characteristic));
        }
        service.broadcastData(characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.log("onCharacteristicWrite " + service.characteristicWaits);
        service.log("uuid = " + BluetoothLeService.shortUuid(characteristic));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.log("value = " + BluetoothLeService.bytesToHex(characteristic.getValue()));
            // characteristicWritten is set only after a successful write. A failed write leaves it
            // unchanged.
            service.characteristicWritten = true;
        } else {
            service.log("ERROR: status = " + status);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.log("onDescriptorWrite " + service.descriptorWaits);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Same rule as characteristicWritten: set only on success, left as it was after a
            // failure.
            service.descriptorWritten = true;
        } else {
            service.log("ERROR: status = " + status);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.log("onDescriptorRead");
        if (status != BluetoothGatt.GATT_SUCCESS) {
            service.log("ERROR: status = " + status);
        }
    }
}
