/*
 * Wraps one descriptor write as a task. The constructor records the service, the characteristic
 * and its property bits. reset() issues the write through BluetoothLeService.writeDescriptor and
 * passes this task along. The value written depends only on the PROPERTY_NOTIFY bit.
 */
package tasks;

import android.bluetooth.BluetoothGattCharacteristic;

import app.dialog.FieldValue;

import com.cyratia.share.bluetooth.BluetoothLeService;

/**
 * Writes the client configuration descriptor that turns on notifications (or indications when the
 * characteristic cannot notify).
 */
public final class NotifyTask extends FieldValue {
    public final BluetoothLeService service;
    public final int properties;
    public final BluetoothGattCharacteristic characteristic;

    public NotifyTask(BluetoothLeService service, int properties, BluetoothGattCharacteristic characteristic) {
        super(1);
        this.service = service;
        this.properties = properties;
        this.characteristic = characteristic;
    }

    @Override
    public final void reset() {
        // Notify takes precedence. A characteristic that can both notify and indicate gets the
        // notification value, and one with neither bit still gets the indication value.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            service.writeDescriptor(this, characteristic, BluetoothLeService.notificationValue);
        } else {
            service.writeDescriptor(this, characteristic, BluetoothLeService.indicationValue);
        }
    }
}
