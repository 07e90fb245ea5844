/*
 * Binder that hands a bound client the BluetoothLeService it was built with.
 */
package app.ble;

import android.os.Binder;

import com.cyratia.share.bluetooth.BluetoothLeService;

public final class ServiceBinder extends Binder {
    public final BluetoothLeService service;

    public ServiceBinder(BluetoothLeService service) {
        this.service = service;
    }
}
