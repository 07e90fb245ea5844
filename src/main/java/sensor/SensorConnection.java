/*
 * Keeps one BLE sensor connection per type in a static slot: open() replaces a type's connection,
 * connect() registers for the service broadcasts and binds that type's own service class, and
 * onServiceConnected() starts the connect job with the address once the binder arrives. Every
 * registered instance gets every broadcast and keeps only its EXTRA_ID; values become "data"
 * device messages, state changes update state and become status messages. After discovery the
 * battery, control and measurement characteristics are picked and a second job starts. close()
 * releases slot, binding and receiver.
 */
package sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import app.ble.BleConstants;
import app.ble.ServiceBinder;
import app.task.TypedTask;

import ble.ServiceHolder;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share1.ant.AssetWrapper;

import compat.NotificationCompatFactory;

/**
 * Client side of one BLE sensor: binds BluetoothLeService, connects the device, reads the battery
 * and enables the measurement notifications after discovery, and passes states and values on to
 * the activity as device messages. connectType (0 heart rate, 1 power, 2 cadence, 3 temperature,
 * 4 fitness machine) is the EXTRA_ID of the service's broadcasts.
 */
public final class SensorConnection extends BroadcastReceiver implements ServiceConnection {
    /**
     * Parallel tables indexed by connectType: the service's type tag, the preference and message
     * key, and the measurement characteristic UUID.
     */
    public static final String[] types = { "hrt", "pwr", "cad", "tmp", "fit" };
    public static final String[] keys = { "bt_hrate", "bt_power", "bt_cadence", "bt_temp", "bt_fitness" };
    public static final String[] measurements = { BleConstants.HEART_RATE, BleConstants.POWER, BleConstants.CADENCE, BleConstants.TEMPERATURE, BleConstants.FIT };
    // Android keeps one instance of a service class, and the service holds one device: each type binds its own
    public static class HrtService extends BluetoothLeService {}
    public static class PwrService extends BluetoothLeService {}
    public static class CadService extends BluetoothLeService {}
    public static class TmpService extends BluetoothLeService {}
    public static class FitService extends BluetoothLeService {}
    /**
     * Indexed by connectType like the tables above; connect() binds the class of its own type.
     */
    public static final Class<?>[] services = { HrtService.class, PwrService.class, CadService.class, TmpService.class, FitService.class };

    // the open connection of each type
    public static final SensorConnection[] connections = new SensorConnection[5];

    public final Context context;
    public final int connectType;
    public final String deviceId;
    public String address = "";
    public String name = "";
    // 0 not connected, 1 connected, 2 data arriving
    public int state = 0;
    public BluetoothLeService service;
    /**
     * Set during discovery: the battery characteristic and this type's measurement characteristic.
     */
    public BluetoothGattCharacteristic pendingRead;
    public BluetoothGattCharacteristic pendingNotify;
    /**
     * Null until discovery finds a control point; writeCommand() does nothing while it is null.
     */
    public BluetoothGattCharacteristic control;
    // start offset compensation after discovery (logged to the console)
    public boolean enabled = false;
    public AssetWrapper console = null;
    /**
     * Both -1 until the first crank sample, which is only stored, since a cadence needs two
     * samples.
     */
    public int lastCrankRevs = -1;
    public int lastCrankTime = -1;

    public SensorConnection(Context context, int connectType) {
        this.context = context;
        this.connectType = connectType;
        this.deviceId = keys[connectType];
    }

    // connects every saved sensor whose auto connect is on
    public static void connectSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        for (int i = 0; i < 5; i++) {
            String address = prefs.getString(keys[i] + "_connect_address", "");
            // Keys are built from the type key, such as "bt_power_connect_address"; an empty
            // address skips the type, and auto connect counts as on when never saved.
            if (!address.equals("") && prefs.getBoolean(keys[i] + "_auto_connect", true)) {
                open(context, i, address, prefs.getString(keys[i] + "_connect_name", ""));
            }
        }
    }

    // replaces the connection of this type by one to the given device
    public static SensorConnection open(Context context, int connectType, String address, String name) {
        // Only one connection per type: the old one is closed first, which also empties the slot.
        if (connections[connectType] != null) {
            connections[connectType].close();
        }
        // The application context keeps binding and receiver apart from the lifetime of the
        // calling activity.
        SensorConnection connection = new SensorConnection(context.getApplicationContext(), connectType);
        connection.name = name;
        connections[connectType] = connection;
        connection.connect(address);
        return connection;
    }

    public static void closeAll() {
        for (int i = 0; i < 5; i++) {
            if (connections[i] != null) {
                // close() empties the slot itself.
                connections[i].close();
            }
        }
    }

    public final void log(String m) {
        Log.d("SensorConnection", "(" + deviceId + ") " + m);
    }

    public final void connect(String address) {
        this.address = address;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        filter.addAction("ACTION_ERROR");
        // Registered before binding: the connect job starts only from onServiceConnected(), so the
        // receiver is in place before any broadcast of this device.
        NotificationCompatFactory.registerReceiver(context, this, filter);
        context.bindService(new Intent(context, services[connectType]), this, Context.BIND_AUTO_CREATE);
    }

    public final void close() {
        // Cleared only if the slot still holds this instance, so closing a replaced connection
        // leaves its successor in place.
        if (connections[connectType] == this) {
            connections[connectType] = null;
        }
        if (service != null) {
            // an empty address marks the disconnect as wanted, so it is not reconnected
            service.address = "";
            service.closeGatt();
            service = null;
        }
        // Unbinding and unregistering run even when the service never connected.
        context.unbindService(this);
        context.unregisterReceiver(this);
        state = 0;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        service = ((ServiceBinder) binder).service;
        service.type = types[connectType];
        service.console = console;
        log("service connected");
        // The service is known only from here on, so the job with the address starts now rather
        // than in connect().
        new WorkerTask(21, new ServiceHolder(this, address)).startWorker();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        service = null;
    }

    // writes a hex command such as "0x0c" to the control point
    public final void writeCommand(String command) {
        if (control == null) {
            log("no control point");
            return;
        }
        // Two hex digits per byte after the two-character prefix: "0x0c" gives {0x0c}, "0x0103"
        // gives {0x01, 0x03}; an odd last digit is dropped and a non-hex digit throws
        // NumberFormatException.
        String hex = command.substring(2);
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        control.setValue(value);
        // The value is stored in the characteristic before the job gets service and
        // characteristic.
        new TypedTask(service, control, 7).startWorker();
    }

    public final void report(String sensor, String status, String detail, String data) {
        Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
        // Limited to this app's package; the data extra is added only for values, so status
        // messages carry none.
        intent.setPackage(context.getPackageName());
        intent.putExtra("sensor", sensor);
        intent.putExtra("status", status);
        intent.putExtra("id", address);
        intent.putExtra("name", name);
        intent.putExtra("detail", detail);
        if (data != null) {
            intent.putExtra("data", data);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // An intent without EXTRA_ID reads as -1 and is never handled.
        if (intent.getIntExtra("EXTRA_ID", -1) != connectType) {
            return;
        }
        if (action.equals("ACTION_DATA_AVAILABLE")) {
            String data = intent.getStringExtra("EXTRA_DATA");
            // Data that is missing or starts with "ctrl" is not reported and leaves state alone.
            if (data == null || data.startsWith("ctrl")) {
                return;
            }
            // values go out under the sensor their kind belongs to (a device may offer several)
            String[] v = data.split(" ");
            state = 2;
            if (v[0].equals("bat")) {
                // The battery goes under this connection's own key, whatever its type.
                report(deviceId, "data", "", "bat " + v[1]);
            } else if (v[0].equals("hrt")) {
                report("bt_hrate", "data", "", "hrt " + v[1]);
            } else if (v[0].equals("pwr")) {
                report("bt_power", "data", "", "pwr " + v[1]);
            } else if (v[0].equals("tmp")) {
                report("bt_temp", "data", "", "tmp " + v[1]);
            } else if (v[0].equals("cad")) {
                // crank revolutions and event time (ms, rolls over at 64 s)
                int revs = Integer.parseInt(v[3]);
                int time = Integer.parseInt(v[4]);
                if (lastCrankTime >= 0 && time != lastCrankTime) {
                    // Revs 1000 to 1003 over times 5000 to 7000 give 3 * 60000 / 2000 = 90 rpm;
                    // across a wrap, times 63500 to 500 give (500 - 63500 + 64000) % 64000 = 1000
                    // ms and revs 65535 to 1 give (1 - 65535) & 0xffff = 2. Equal times are
                    // skipped, so with times below 64000 the divisor is never zero.
                    int rpm = ((revs - lastCrankRevs) & 0xffff) * 60000 / ((time - lastCrankTime + 64000) % 64000);
                    report("bt_cadence", "data", "", "cad " + rpm);
                }
                lastCrankRevs = revs;
                lastCrankTime = time;
            } else if (v[0].equals("fit")) {
                // instantaneous power and cadence (in 1/2 rpm) of the fitness machine
                if (!v[3].equals("-1")) report("bt_fitness", "data", "", "pwr " + v[3]);
                // -1 marks a value the machine did not send; 181 half rpm is reported as 90 by
                // integer division.
                if (!v[4].equals("-1")) report("bt_fitness", "data", "", "cad " + Integer.parseInt(v[4]) / 2);
            }
            return;
        }

        String detail = intent.getStringExtra("EXTRA_DATA");
        detail = detail == null ? "" : detail;
        log(action + " " + detail);

        if (action.equals("ACTION_CONNECTED")) {
            state = 1;
            // A name already known, such as the saved one passed to open(), is kept.
            if (name.equals("") && intent.hasExtra("EXTRA_NAME")) {
                name = intent.getStringExtra("EXTRA_NAME");
            }
            report(deviceId, "connected", detail, null);
        } else if (action.equals("ACTION_DISCONNECTED")) {
            state = 0;
            report(deviceId, "disconnected", detail, null);
        } else if (action.equals("ACTION_ERROR")) {
            state = 0;
            report(deviceId, "connect_failed", detail, null);
        } else if (action.equals("ACTION_SERVICES_DISCOVERED")) {
            // Without a bound service or an open GATT there is nothing to scan, and no job starts.
            if (service == null || service.gatt == null) {
                return;
            }
            // All characteristics of all services are scanned; when several match, the last one
            // wins.
            for (BluetoothGattService gattService : service.gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    String uuid = characteristic.getUuid().toString();
                    if (uuid.equals(BleConstants.BATTERY)) {
                        pendingRead = characteristic;
                    } else if (uuid.equals(BleConstants.CONTROL)) {
                        control = characteristic;
                    } else if (uuid.equals(measurements[connectType]) || (connectType == 3 && uuid.startsWith("0000fff2"))) {
                        pendingNotify = characteristic;
                    }
                }
            }
            // Starts after the scan, so the characteristics found are already set.
            new WorkerTask(20, new ServiceHolder(this, address)).startWorker();
        }
    }
}
