/*
 * Runs a bound Android service that holds at most one Bluetooth LE GATT connection, opening it
 * from an address, reusing it when the same address is requested again, and closing it when
 * clients unbind or the service is destroyed. Notification setup, reads and descriptor writes all
 * go through the shared gatt field, and writeDescriptor waits on the descriptorWritten flag to
 * learn that a write finished. Incoming characteristic values are decoded in broadcastData into
 * short text such as "hrt 72 1000" and sent as ACTION_DATA_AVAILABLE broadcasts tagged with type
 * and deviceId. Connection events go out through broadcastDevice.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.ble.BleConstants;
import app.ble.GattCallback;
import app.ble.ServiceBinder;
import app.dialog.FieldValue;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.share1.ant.AssetWrapper;

import tasks.NotifyTask;

import java.util.UUID;

import ble.ServiceHolder;

import logging.LogSink;

public class BluetoothLeService extends Service {
    /**
     * Created in onCreate and handed to each client by onBind, so it is null until onCreate has
     * run.
     */
    public ServiceBinder binder;
    /**
     * Passed to connectGatt, so events for every new connection arrive here; stays null if
     * onCreate found no Bluetooth manager or adapter.
     */
    public GattCallback gattCallback;
    public BluetoothAdapter adapter;
    public BluetoothDevice device = null;
    public BluetoothGatt gatt;
    /**
     * Address of the latest connect request, stored even when that request fails; reconnect logs
     * it.
     */
    public String address = "";
    /**
     * Set only after connectGatt returns a connection, so connect can tell whether the open gatt
     * belongs to the requested address.
     */
    public String lastAddress = "";
    public boolean autoConnect = false;
    /**
     * Copied into every broadcast as EXTRA_TYPE and into the console log prefix.
     */
    public String type = "any";
    /**
     * Cleared by writeDescriptor before each write and polled afterwards; it must turn true within
     * ten waits or the write is logged as failed.
     */
    public boolean descriptorWritten = false;
    public int descriptorWaits = 0;
    public boolean characteristicWritten = false;
    public int characteristicWaits = 0;
    /**
     * Counts reconnect calls since the last connect, which resets it to zero.
     */
    public int reconnectCount = 0;
    /**
     * Sent as EXTRA_ID in every broadcast so receivers can tell connections apart.
     */
    public int deviceId = 0;

    public static final byte[] indicationValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    public static final byte[] notificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

    public static final String batteryUuid     = BleConstants.BATTERY;
    public static final String temperatureUuid = BleConstants.TEMPERATURE;
    public static final String heartRateUuid   = BleConstants.HEART_RATE;
    public static final String powerUuid       = BleConstants.POWER;
    public static final String controlUuid     = BleConstants.CONTROL;
    public static final String cadenceUuid     = BleConstants.CADENCE;
    public static final String fitUuid       = BleConstants.FIT;

    // client characteristic configuration descriptor
    public static final String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Each byte is prepended, so the array prints last byte first: {0x01, 0x2A} gives "0x2A01".
     * Null or empty input gives just "0x".
     */
    public static String bytesToHex(byte[] bytes) {
        String s = "";

        if (bytes != null)
            for (byte b : bytes)
                s = String.format("%02X", b) + s;

        return "0x" + s;
    }

    /**
     * Keeps the first eight characters of the UUID string, for example "00002a37" from
     * "00002a37-0000-1000-8000-00805f9b34fb"; used only in log lines.
     */
    public static String shortUuid(BluetoothGattCharacteristic characteristic) { return characteristic.getUuid().toString().substring(0, 8); }

    @Override
    public final IBinder onBind(Intent intent) {
        log("onBind");
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        log("onUnBind");
        // Closing here means the connection does not outlive the bound clients; a later bind has
        // to call connect again.
        closeGatt();
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        log("onCreate");
        binder = new ServiceBinder(this);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // On either early return the service still binds, but connect then fails: getRemoteDevice
        // on the null adapter throws, the catch there swallows it and connect returns false.
        if (bluetoothManager == null) {
            log("bluetoothManager = null");
            return;
        }

        adapter = bluetoothManager.getAdapter();

        if (adapter == null) {
            log("bluetoothAdapter = null");
            return;
        }

        gattCallback = new GattCallback(this);
    }

    @Override
    public final void onDestroy() {
        log("onDestroy");
        closeGatt();
        super.onDestroy();
    }

    public final void closeGatt() {
        log("close");

        if (gatt == null) {
            log("Gatt = null");
            return;
        }

        // disconnect drops the link before close releases the client; nulling the field makes the
        // next connect build a fresh connection.
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    public final boolean connect(final String address, final int id) {
        log("");
        log("connect");
        log("addr = " + address);
        log("id   = " + id);

        // These run before the null check, so even a rejected call resets the retry count and
        // records the id and address.
        this.address = address;
        reconnectCount = 0;
        deviceId = id;

        if (address == null) {
            log("address = null");
            return false;
        }

        // An existing GATT is reused only when one is open and the address equals lastAddress.
        // Otherwise the open one is closed and a new connection is made.
        if (gatt != null && address.equals(lastAddress)) {
            log("existing connection");
            return gatt.connect();
        }
        // Tears down a connection to a different address; closeGatt also copes with gatt being
        // null.
        closeGatt();

// get the device by address
        device = null;
        // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch turns
        // that into the device-not-found return.
        try { device = adapter.getRemoteDevice(address); }
        catch (Exception e) { log(e.toString()); }

        if (device == null) {
            log("Device not found.");
            return false;
        }

// connect to the GATT server on the device
        log("new connection");
        // Forces the LE transport for dual-mode devices; the call only starts connecting, and the
        // outcome arrives later through gattCallback.
        gatt = device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);

        if (gatt == null) {
            log("ERROR: bluetoothGatt == null");
            return false;
        }

        // Recorded only once connectGatt returned a connection, so the reuse test above matches
        // only a real one.
        lastAddress = address;
        return true;
    }

    public final void reconnect() {
        log("RECONNECT (" + reconnectCount + ")");
        log("addr = " + address);

        // Incremented before the test, so after connect resets it to 0 the calls reaching counts 1
        // to 4 go ahead and the fifth is refused.
        reconnectCount++;
        if (reconnectCount >= 5) {
            log("CANCELED: too many trials");
            return;
        }

        // The old client is disconnected and closed before WorkerTask is started with this
        // service.
        gatt.disconnect();
        gatt.close();

        new WorkerTask(22, this).startWorker();
    }

    public final void enableNotification(final BluetoothGattCharacteristic characteristic) {
        int properties;

        log("");
        log("startNotification");
        log("uuid = " + shortUuid(characteristic));

        if (gatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }

        properties = characteristic.getProperties();

        // Either property is enough; with neither the characteristic cannot send updates, so
        // nothing is enabled.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            log("NO NOTIFY/INDICATE PROPERTY");
            return;
        }

        // This only turns on local delivery to the callback; the peer also needs its client
        // configuration descriptor written, and NotifyTask is started only after this step
        // succeeds.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            log("SET NOTIFICATION FAILED");
            return;
        }

        new NotifyTask(this, properties, characteristic).startWorker();
    }

    public final void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        String uuid = shortUuid(characteristic);

        log("");
        log("readCharacteristic");
        log("uuid = " + uuid);

        if (gatt == null) {
            log("ERROR: bluetoothGatt = null");
            return;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            log("NO READ PROPERTY");
            return;
        }

        // The read is asynchronous: the value arrives later through gattCallback, not from this
        // call.
        gatt.readCharacteristic(characteristic);
    }

    public final void writeDescriptor(final FieldValue f, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        int n;

        log("WRITE DESCRIPTOR");

        // Looks up the 0x2902 client configuration descriptor, which the peer reads to decide
        // whether to notify or indicate.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid));

        if (descriptor == null) {
            log("ERROR: DESCRIPTOR == null");
            return;
        }

        descriptor.setValue(value);
        // Both are cleared before writing so a true left over from an earlier write is not taken
        // for this one.
        descriptorWritten = false;
        descriptorWaits = 0;

        // The write runs before the count test, so it is tried up to 11 times, with a log line and
        // a pause after each of the first ten failures.
        for (n = 0; !gatt.writeDescriptor(descriptor) && n < 10; n++) {
            log("write failed " + (n + 1));
            f.pause(250);
        }

        // Then polls up to ten times, pausing 250 between polls, for descriptorWritten to turn
        // true.
        while (!descriptorWritten && descriptorWaits < 10) {
            descriptorWaits++;
            f.pause(250);
        }

        if (!descriptorWritten)	log("WRITE_DESCRIPTOR FAILED");
    }

    /**
     * Every intent carries type, deviceId and the hex bytes; the UUID picks one decoder, which
     * adds text in EXTRA_DATA and returns. getIntValue returns null past the end of the value, so
     * a value shorter than its decoder expects throws on unboxing.
     */
    public final void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent("ACTION_DATA_AVAILABLE");
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ID", deviceId);
        byte[] data = characteristic.getValue();
        String bytes = bytesToHex(data);
        String uuid = characteristic.getUuid().toString();
        String extraData;

        intent.putExtra("EXTRA_BYTES", bytes);

        // Checked by prefix and before the other tests; the first two bytes form a signed
        // little-endian number, so 0x34 0x08 gives "tmp 2100".
        if (uuid.startsWith("0000fff2")) {
            extraData = "tmp " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0).intValue();
            log(extraData);
            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(batteryUuid)) {
            // A single unsigned byte: 0x5A gives "bat 90".
            extraData = "bat " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
            log(extraData);
            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(controlUuid)) {
            int b0 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int b1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int b2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

            // Three bytes printed in arrival order: 0x80 0x05 0x01 gives "ctrl 800501".
            extraData = String.format("ctrl %02X%02X%02X", b0, b1, b2);

            log(extraData);
            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(fitUuid)) {
            int slope = -1, weight = -1, height = -1, age = -1;
            int n = 0;
            int i;
            // Two flag bytes are read and two more are skipped, so the first optional field starts
            // at offset 4.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
            n += 4;

            // Each set bit adds a field in bit order; fields not reported are still read into i so
            // n keeps the right offset, and -1 marks an absent field.
            if ((flags & 0x0001) != 0) {
                weight = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            if ((flags & 0x0002) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            if ((flags & 0x0004) != 0) {
                age = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            if ((flags & 0x0008) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            if ((flags & 0x0010) != 0) { // 24-bit little-endian value
                int b0 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n);
                int b1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n + 1);
                int b2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n + 2);
                n += 3;
                // Assembled low byte first: 0x10 0x27 0x00 gives 10000.
                slope = (b2 << 16) + (b1 << 8) + b0;
            }

            if ((flags & 0x0020) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, n);
                n += 2;
            }

            if ((flags & 0x0040) != 0) {
                height = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, n);
                n += 2;
            }

            if ((flags & 0x0080) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, n);
                n += 2;
            }

            // This field is five bytes wide, read as two, two and one.
            if ((flags & 0x0100) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n + 2);
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n + 4);
                n += 5;
            }

            if ((flags & 0x0200) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n);
                n++;
            }

            if ((flags & 0x0400) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n);
                n++;
            }

            if ((flags & 0x0800) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            if ((flags & 0x1000) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            // Example: flags 0x0001 with 0x20 0x03 at offset 4 gives "fit -1 800 -1 -1".
            extraData = "fit " + slope + " " + weight + " " + height + " " + age;
            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(temperatureUuid)) {
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // The four bytes after the flags are a 32-bit FLOAT: 24-bit mantissa, 8-bit exponent.
            float temp = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);

            // Bit 0 marks a Fahrenheit reading, converted to Celsius here: 98.6 becomes 37.0.
            if ((flags & 0x01) != 0) {
                temp = (temp - 32f) * 5f / 9f;
            }

            if ((flags & 0x02) != 0) {
                int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
                int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
            }

            // Sent in hundredths, so 37.0 gives "tmp 3700", under the same prefix as the 0000fff2
            // case.
            extraData = String.format("tmp %d", Math.round(100 * temp));

            log("broadcast: tmp");
            log("uuid = " + uuid);
            log("bytes = " + bytes);
            log(extraData);

            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(heartRateUuid)) {
            int heart = 0;
            int n = 1;
            float milli;
            int i;
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            // Bit 0 selects a 16-bit value instead of 8-bit, shifting every later field by one
            // byte.
            if ((flags & 0x01) != 0) {
                heart = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            } else {
                heart = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n);
                n++;
            }

            // Bit 3 marks a 16-bit field that is skipped over.
            if ((flags & 0x08) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
            }

            extraData = String.format("hrt %d", heart);

            // Each remaining whole byte pair is divided by 1.024 and rounded: flags 0x10, value 72
            // and 0x00 0x04 give "hrt 72 1000". The length test stops before a trailing odd byte.
            while (n < data.length - 1) {
                milli = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n) / 1.024f;
                n += 2;
                extraData = extraData + " " + ((int) (milli + 0.5f));
            }

            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(powerUuid)) {
            int n = 0;
            float milli;
            long revs = -1;
            int power = -1;
            int crank = -1;
            int wheel = -1;
            int balance = -1;
            int i;
            int timeS  = -1;
            int timeMs = -1;
            // Flags and the signed power always fill the first four bytes, with optional fields
            // after in bit order: flags 0 and 0xFA 0x00 give "pwr 250 -1 -1 -1 -1 -1 -1".
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            n += 2;
            power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, n);
            n += 2;

            if ((flags & 0x0001) != 0) {
                balance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, n);
                n++;
            }

            if ((flags & 0x0004) != 0) {
                i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
                // Divided by 32 and rounded: 3200 gives 100.
                crank = (int) (i / 32f + 0.5f);
            }

            if ((flags & 0x0010) != 0) {
                revs  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, n);
                n += 4;
                // Divided by 2.048 and rounded: 2048 gives 1000.
                wheel = (int) (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n) / 2.048f + 0.5f);
                n += 2;
            }

            if ((flags & 0x0020) != 0) {
                timeS = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
                timeMs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                // Divided by 1.024 and rounded: 1024 gives 1000.
                milli = timeMs / 1.024f;
                n += 2;
                timeMs = (int) (milli + 0.5f);
            }

            extraData = "pwr " + power + " " + balance + " " + crank + " " +
                    revs + " " + wheel + " " + timeS + " " + timeMs;

            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        if (uuid.equals(cadenceUuid)) {
            int cadence = 0;
            int wtime = 0;

            int n = 1;
            float milli;
            int crev = 0;
            int ctime = 0;

            // Absent fields stay 0 here, not -1: flags 0x02 with 0x5A 0x00 and 0x00 0x08 gives
            // "cad 0 0 90 2000".
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if ((flags & 0x01) != 0) {
                crev  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, n);
                n += 4;
                ctime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;

                milli = ctime / 1.024f;
                ctime = (int) (milli + 0.5f);
            }

            if ((flags & 0x02) != 0) {
                cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                n += 2;
                wtime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, n);
                milli = wtime / 1.024f;
                n += 2;
                wtime = (int) (milli + 0.5f);
            }

            extraData = "cad " + crev + " " + ctime + " " + cadence + " " + wtime;
            intent.putExtra("EXTRA_DATA", extraData);
            sendBroadcast(intent);
            return;
        }

        log("");
        log("broadcast");
        log("uuid = " + uuid);
        log("bytes = " + bytes);

        // Unmatched characteristics still reach receivers, carrying only type, id and hex bytes.
        sendBroadcast(intent);
    }

    /**
     * Tags the intent like broadcastData; the device and the extra text are each optional and
     * skipped when null.
     */
    public final void broadcastDevice(final String action, final BluetoothDevice device, final String extraData) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_ID", deviceId);

        if (device != null) {
            String address = device.getAddress();
            String name = device.getName();
            // Falls back to the address when the device reports no name.
            intent.putExtra("EXTRA_NAME", name != null ? name : address);
            intent.putExtra("EXTRA_ADDR", address);
        }

        if (extraData != null) {
            intent.putExtra("EXTRA_DATA", extraData);
        }

        sendBroadcast(intent);
    }

    /**
     * When set, log lines are also written through its source's output; left null, logging goes to
     * logcat only.
     */
    public AssetWrapper console = null;

    public final void log(String m) {
        Log.d("BLE Service", m);

        if (console == null) {
            return;
        }

        // An empty message is written without the "BLE (type) " prefix, so blank separator lines
        // stay blank.
        if (m.equals("")) {
            ((LogSink) ((ServiceHolder) console.source).output).write("");
        }
        else {
            ((LogSink) ((ServiceHolder) console.source).output).write("BLE (" + type + ") " + m);
        }
    }
}
