/*
 * Robolectric tests of the Bluetooth LE sensor path. Before each test, the five BLE services a
 * SensorConnection may bind are created and registered with the shadow application. The app thus
 * binds these same instances, and the tests read their gatt, descriptorWritten and reconnectCount.
 * A test scans through the shadow scanner, connects, offers GATT services and pushes notifications
 * in the Bluetooth measurement byte formats. It then checks the activity's values, states, fields
 * and log.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.ble.ScanScreenListener;
import app.ble.SensorScanDialog;

import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.widgets.DataView;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import sensor.SensorConnection;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends AppRun {
    /**
     * Device addresses; the second test uses PWR as the saved cadence address and TMP for the
     * thermometer.
     */
    static final String HRM = "C8:3E:9A:41:07:5D", PWR = "F1:0B:22:6C:3A:90", TMP = "D4:22:3E:10:5B:07";

    BluetoothAdapter adapter;
    /**
     * Indexed like SensorConnection.services; the tests use 0 for the heart rate, 1 for power, 2
     * for cadence and 3 for temperature.
     */
    BluetoothLeService[] ble = new BluetoothLeService[5];

    // Bluetooth on, and the BLE service each sensor type binds
    @Before
    @SuppressWarnings("unchecked")
    public void ble() {
        // Scan and connect are granted and the adapter enabled, so scans and connects are not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (int i = 0; i < 5; i++) {
            ble[i] = Robolectric.buildService((Class<BluetoothLeService>) SensorConnection.services[i]).create().get();
            // Any bindService for this class gets this created service's binder, so the app talks
            // to ble[i].
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SensorConnection.services[i]), new ComponentName(app, SensorConnection.services[i]), ble[i].onBind(new Intent()));
        }
    }

    SensorScanDialog openSetup() {
        a.mainMenu.onItemSelected(null, 5, 14);
        ShadowLooper.idleMainLooper();
        // The dialog's positive listener is a ScanScreenListener whose owner is the
        // SensorScanDialog under test.
        return ((ScanScreenListener) lastDialog(a).positiveListener).owner;
    }

    ScanCallback scan(SensorScanDialog s) throws Exception {
        s.dialog.positiveButton.performClick();
        ShadowLooper.idleMainLooper();
        // The scan may start after the click returns, so this polls, pumping, until the shadow
        // scanner holds a callback.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    static BluetoothGattCharacteristic ch(BluetoothGattService s, String uuid, int props, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, BluetoothGattCharacteristic.PERMISSION_READ);
        if (cccd)
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        s.addCharacteristic(c);
        return c;
    }

    // the device offers its GATT services and lets the measurement notify
    BluetoothGattCharacteristic offer(BluetoothGatt gatt, String service, String measurement, int battery) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic m = ch(s, measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        BluetoothGattService b = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic bat = ch(b, "00002a19-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ, false);
        // The battery level is a single byte, shown later as "Battery  87 %".
        bat.setValue(new byte[] {(byte) battery});
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).addDiscoverableService(b);
        // Without this, the shadow gatt does not allow notifications to be enabled on the
        // measurement.
        shadowOf(gatt).allowCharacteristicNotification(m);
        return m;
    }

    void notify(BluetoothLeService ble, BluetoothGattCharacteristic c, byte... value) {
        c.setValue(value);
        // The callback is invoked directly on the test thread; tick then lets the data service
        // copy and draw the value.
        shadowOf(ble.gatt).getGattCallback().onCharacteristicChanged(ble.gatt, c);
        tick();
    }

    @Test
    public void heartRateSensorScanConnectAndLiveValues() throws Exception {
        start();
        SensorScanDialog s = openSetup();
        assertEquals("hrt", s.sensorFilter);

        // a scan with nothing around ends with the not-found text after the countdown
        scan(s);
        // 13 s is past the scan countdown, which shows "12" right after results come in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Scan", s.dialog.positiveButton.getText().toString());
        assertEquals("No device found.", s.messageView.getText().toString());

        ScanCallback cb = scan(s);
        ShadowBluetoothLeScanner.ScanParams p = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        // The scan filters on the same service UUID that the heart-rate test later offers on the
        // gatt.
        assertEquals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), p.scanFilters().get(0).getServiceUuid().getUuid());
        BluetoothDevice hrm = adapter.getRemoteDevice(HRM);
        shadowOf(hrm).setName("HRM-Dual 7A");
        cb.onScanResult(1, new ScanResult(hrm, null, -58, 0));
        // The same device reported twice still makes one row, as deviceList's single child shows.
        cb.onScanResult(1, new ScanResult(hrm, null, -57, 0));
        assertEquals("12", s.countdownView.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Integer.parseInt(s.countdownView.getText().toString()) < 9);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("1 device found", s.messageView.getText().toString());
        assertEquals("Scan", s.dialog.positiveButton.getText().toString());
        assertEquals(1, s.deviceList.getChildCount());
        TextView row = (TextView) s.deviceList.getChildAt(0);
        assertEquals("HRM-Dual 7A\n" + HRM, row.getText().toString());

        // choosing it stores it and connects
        row.performClick();
        assertEquals(HRM, a.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).getString("bt_hrate_connect_address", ""));
        assertEquals("HRM-Dual 7A", a.btHrateConnectName);
        BluetoothLeService hs = ble[0], ps = ble[1];
        // The gatt appears once the bound service starts its connect, which may not have happened
        // by the time the click returns.
        waitFor(() -> hs.gatt != null);
        BluetoothGattCharacteristic hr = offer(hs.gatt, "0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb", 87);
        // The state is 1 after the connect and becomes 2 only with the first value.
        shadowOf(hrm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.btHeartrateState);
        assertEquals("Connected", s.infoView.getText().toString());
        // services discovered: the battery is read and the notifications are enabled
        waitFor(() -> hs.descriptorWritten);
        // The written descriptor holds the enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, hr.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
        waitFor(() -> s.infoView.getText().toString().equals("Battery  87 %"));

        // Flags 0x00 mean an 8-bit heart rate, so 0x80 is 128.
        notify(hs, hr, (byte) 0x00, (byte) 0x80);
        assertEquals(128, a.heartRate);
        assertEquals(2, a.btHeartrateState);
        a.updateStatusArea();
        DataView f = field(22);
        assertEquals("Heart Rate (BT)", f.label);
        assertEquals("128 ", f.value);
        assertEquals(View.VISIBLE, a.heartrateIcon.getVisibility());
        assertEquals(0.8f, a.heartrateIcon.getAlpha(), 0.01f);

        // a power meter set up the same way sets the power field, while the strap goes on
        SensorScanDialog s2 = openSetup();
        // Switches the dialog to the sensor type with id 2 before the scan.
        s2.onCheckedChanged(null, 2);
        ScanCallback cb2 = scan(s2);
        BluetoothDevice pm = adapter.getRemoteDevice(PWR);
        shadowOf(pm).setName("Assioma 0412");
        cb2.onScanResult(1, new ScanResult(pm, null, -70, 0));
        s2.deviceList.getChildAt(0).performClick();
        assertEquals("Assioma 0412", a.btPowerConnectName);
        waitFor(() -> ps.gatt != null);
        BluetoothGattCharacteristic pw = offer(ps.gatt, "00001818-0000-1000-8000-00805f9b34fb", "00002a63-0000-1000-8000-00805f9b34fb", 64);
        shadowOf(pm).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> ps.descriptorWritten);
        // flags 0, power 0x00fa = 250 W
        notify(ps, pw, (byte) 0, (byte) 0, (byte) 0xfa, (byte) 0);
        // 0x82 is 130.
        notify(hs, hr, (byte) 0x00, (byte) 0x82);
        assertEquals(250.0f, a.power, 0.01f);
        assertEquals(130, a.heartRate);
        DataView pf = field(30);
        assertEquals("Power  (BT)", pf.label);
        assertTrue(pf.value, pf.value.contains("250"));
        // Setting up the power meter did not open a second gatt for the strap.
        assertEquals(1, shadowOf(hrm).getBluetoothGatts().size());

        // an unexpected disconnect of the strap reconnects the strap, four times at most; power goes on
        for (int n = 1; n <= 5; n++) {
            // Each round fires a successful-status disconnect on the current gatt; the first four
            // are each followed by a new gatt.
            BluetoothGatt g = hs.gatt;
            shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            if (n < 5)
                waitFor(() -> hs.gatt != g);
        }
        // Real time for a reconnect after the fifth disconnect to show, if one were made.
        Thread.sleep(1500);
        // The first connect plus four reconnects makes five gatts, while reconnectCount counts
        // five.
        assertEquals(5, shadowOf(hrm).getBluetoothGatts().size());
        assertEquals(5, hs.reconnectCount);
        assertEquals(1, shadowOf(pm).getBluetoothGatts().size());
        // Little-endian 0x0104 is 260 W; power kept flowing while the strap reconnected.
        notify(ps, pw, (byte) 0, (byte) 0, (byte) 0x04, (byte) 1);
        assertEquals(260.0f, a.power, 0.01f);
        // the last one comes back: connected again, with the count of trials
        BluetoothGatt g = hs.gatt;
        shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.btHeartrateState);

        // disconnecting the power meter in its setup leaves the strap connected
        s2.dialog.negativeButton.performClick();
        // The power service's gatt is gone; the strap keeps the same gatt and values.
        assertNull(ps.gatt);
        notify(hs, hr, (byte) 0x00, (byte) 0x84);
        assertEquals(132, a.heartRate);
        assertSame(g, hs.gatt);
        // The connections are static, so they are closed before the next test.
        SensorConnection.closeAll();
    }

    @Test
    public void savedSensorsAutoConnectAtStartCadenceFromCrankEventsAndConnectFailure() throws Exception {
        // settings of this version (an older one would be reset to the defaults)
        prefs("version_code", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                "bt_hrate_connect_address", HRM, "bt_hrate_connect_name", "HRM-Dual 7A", "bt_hrate_auto_connect", false,
                "bt_cadence_connect_address", PWR, "bt_cadence_connect_name", "Cad 90", "bt_temp_connect_address", TMP);
        // bt_hrate_auto_connect false keeps the saved strap from connecting, so connections[0]
        // stays null while the cadence and temperature settings connect at start.
        start();
        BluetoothLeService ble = this.ble[2];
        waitFor(() -> ble.gatt != null);
        assertNull(SensorConnection.connections[0]);
        assertEquals(PWR, SensorConnection.connections[2].address);
        BluetoothDevice cad = adapter.getRemoteDevice(PWR);
        BluetoothGattCharacteristic csc = offer(ble.gatt, "00001816-0000-1000-8000-00805f9b34fb", "00002a5b-0000-1000-8000-00805f9b34fb", 50);
        shadowOf(cad).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> ble.descriptorWritten);
        // crank data only (flags 2): 10 revolutions at 1 s, 12 at 2 s (1/1024 s units) = 120 rpm
        notify(ble, csc, (byte) 2, (byte) 10, (byte) 0, (byte) 0x00, (byte) 0x04);
        // The first crank event only sets the baseline, so the cadence is still 0.
        assertEquals(0, a.cadence);
        // Revolutions 12 − 10 = 2 over 0x0800 − 0x0400 = 1024 units, i.e. 1 s, gives 120 rpm.
        notify(ble, csc, (byte) 2, (byte) 12, (byte) 0, (byte) 0x00, (byte) 0x08);
        assertEquals(120, a.cadence);
        assertEquals(2, a.btCadenceState);
        // the event time rolls over at 64 s: 63 s -> 1 s with 3 revolutions is 90 rpm
        notify(ble, csc, (byte) 2, (byte) 20, (byte) 0, (byte) 0x00, (byte) 0xfc);
        // (0x0400 − 0xfc00) mod 0x10000 = 2048 units, 2 s, with 23 − 20 = 3 revolutions, gives 90
        // rpm.
        notify(ble, csc, (byte) 2, (byte) 23, (byte) 0, (byte) 0x00, (byte) 0x04);
        assertEquals(90, a.cadence);

        // a thermometer sends a 32-bit FLOAT: mantissa 215, exponent -1 = 21.5 degrees
        BluetoothLeService ts = this.ble[3];
        waitFor(() -> ts.gatt != null);
        BluetoothGattCharacteristic tmp = offer(ts.gatt, "00001809-0000-1000-8000-00805f9b34fb", "00002a1c-0000-1000-8000-00805f9b34fb", 70);
        shadowOf(adapter.getRemoteDevice(TMP)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> ts.descriptorWritten);
        // After the flags byte, 0xd7 0x00 0x00 is the little-endian 24-bit mantissa 215, and 0xff
        // is the exponent −1.
        notify(ts, tmp, (byte) 0, (byte) 0xd7, (byte) 0, (byte) 0, (byte) 0xff);
        assertEquals(21.5f, a.temperature, 0.001f);

        // a failed connect (status 133) is reported as such and leaves the icon dim
        shadowOf(cad).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // A failed connect resets the state to 0, and the icon drops to 0.3.
        assertEquals(0, a.btCadenceState);
        String log = log(a);
        assertTrue(log.contains("device: bt_cadence connect_failed Connect Failed (133)"));
        assertTrue(log.contains("status: bt_cadence: connect failed"));
        a.updateStatusArea();
        assertEquals(0.3f, a.cadenceIcon.getAlpha(), 0.01f);
        // The static connections are closed so none remains for the next test.
        SensorConnection.closeAll();
    }
}
