package app.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dialog.DialogBuilder;
import app.dialog.ThemedDialogFragment;

import com.cyratia.share.activity.WorkerTask;
import com.cyratia.stracks.sTracksBasic;

import compat.NotificationCompatFactory;

import sensor.SensorConnection;

import support.PairHolder;

import java.util.ArrayList;

/**
 * The Bluetooth sensor setup: pick the sensor type, scan, tap a found device to save and connect
 * it, or reset the adapter. The info line shows the connection state and the battery level of the sensor of that type.
 */
public final class SensorScanDialog extends BleScanActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String[] labels = { "Heart Rate", "Power", "Cadence", "Temperature", "Fitness Machine" };

    // index of the sensor type set up: 0 heart rate, 1 power, 2 cadence, 3 temperature, 4 fitness machine
    public int type = 0;
    public ScanScreenListener listener;
    public ScanScreenListener receiver;

    public SensorScanDialog(Activity activity, String sensorFilter) {
        this.activity = activity;
        for (int i = 0; i < 5; i++) {
            if (SensorConnection.types[i].equals(sensorFilter)) {
                type = i;
            }
        }
        this.sensorFilter = SensorConnection.types[type];
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        foundDevices = new ArrayList();
        deviceNames = new ArrayList();
        darkTheme = ThemedDialogFragment.defaultThemeIndex == 1 || ThemedDialogFragment.defaultThemeIndex == 3;
        textColors = darkTheme ? levelColors : levelColorsAlt;
        readyText = "Scanning ...";
        notFoundText = "No device found.";
        timeoutText = "No device found.";
        errorText = "Scan failed";
        doneText = "Disconnect";
        stateZeroText = "Not connected";
        stateOneText = "Connected";
        defaultInfoText = "Receiving data";
        batteryText = "";
        pendingMessage = "";
    }

    public final void show() {
        dialog = new DialogBuilder(activity, "Bluetooth Sensors");
        listener = new ScanScreenListener(this, 0);
        dialog.setPositiveButton("Scan", listener);
        dialog.setNegativeButton("Done", new ScanScreenListener(this, 1));
        dialog.neutralText = "Reset";
        dialog.neutralListener = new ScanScreenListener(this, 3);
        dialog.dismissOnClick = false;
        dialog.showListener = listener;
        dialog.dismissListener = listener;

        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup typeGroup = new RadioGroup(activity);
        for (int i = 0; i < 5; i++) {
            RadioButton button = dialog.createRadioButton();
            button.setText("  " + labels[i]);
            button.setId(i + 1);
            typeGroup.addView(button);
        }
        typeGroup.check(type + 1);
        typeGroup.setOnCheckedChangeListener(this);
        contentLayout.addView(typeGroup);

        titleView = dialog.createTextView();
        titleView.setTextSize(18.0f);
        contentLayout.addView(titleView);
        subtitleLayout = new LinearLayout(activity);
        subtitleView = dialog.createTextView();
        subtitleLayout.addView(subtitleView);
        contentLayout.addView(subtitleLayout);
        infoView = dialog.createTextView();
        contentLayout.addView(infoView);

        showAllCheck = dialog.createCheckBox();
        showAllCheck.setText("Show all devices");
        contentLayout.addView(showAllCheck);

        LinearLayout progressLayout = new LinearLayout(activity);
        progressBar = new ProgressBar(activity);
        progressLayout.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        countdownView = dialog.createTextView();
        countdownView.setPadding(dpToPx(10), 0, 0, 0);
        progressLayout.addView(countdownView);
        contentLayout.addView(progressLayout);
        messageView = dialog.createTextView();
        contentLayout.addView(messageView);
        deviceList = new LinearLayout(activity);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(deviceList);
        dialog.contentLayout = contentLayout;
        dialog.setContentPadding(10, 5, 10, 5);

        readSensor();
        IntentFilter filter = new IntentFilter("STRACKS_UPDATE_DEVICE_MESSAGE");
        receiver = new ScanScreenListener(this, 2);
        NotificationCompatFactory.registerReceiver(activity, receiver, filter);
        dialog.showDialog(false);
    }

    // name, address and state of the sensor saved for the chosen type
    public final void readSensor() {
        SharedPreferences prefs = activity.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        String key = SensorConnection.keys[type];
        String name = prefs.getString(key + "_connect_name", "");
        subtitleText = prefs.getString(key + "_connect_address", "");
        titleText = subtitleText.equals("") ? "No " + labels[type] + " sensor" : name;
        SensorConnection connection = SensorConnection.connections[type];
        state = connection != null && connection.address.equals(subtitleText) ? connection.state : 0;
        connected = state > 0;
        batteryText = "";
    }

    // scan button
    public final void toggleScan() {
        if (dialog.positiveButton.getText().toString().equals("Stop")) {
            stopScan();
            return;
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            onMessage("Bluetooth is off.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 1);
            return;
        }
        // "Show all devices" scans for every sensor type and lists unnamed devices too
        sensorFilter = showAllCheck.isChecked() ? "all" : SensorConnection.types[type];
        startScan();
    }

    // reset button: turns the Bluetooth adapter off and on again, then closes the dialog
    public final void resetAdapter() {
        if (dialog.positiveButton.getText().toString().equals("Stop")) {
            stopScan();
        }
        new WorkerTask(9, new PairHolder(dialog, activity)).startWorker();
    }

    // done button: closes the dialog, or forgets the connected sensor of this type
    public final void done() {
        if (state < 1) {
            dialog.dismiss();
            return;
        }
        if (SensorConnection.connections[type] != null) {
            SensorConnection.connections[type].close();
        }
        save("", "");
        readSensor();
        refreshUi();
    }

    public final void save(String address, String name) {
        sTracksBasic basic = (sTracksBasic) activity;
        switch (type) {
            case 0:
                basic.btHrateConnectName = name;
                basic.btHrateConnectAddress = address;
                break;
            case 1:
                basic.btPowerConnectName = name;
                basic.btPowerConnectAddress = address;
                break;
            case 2:
                basic.btCadenceConnectName = name;
                basic.btCadenceConnectAddress = address;
                break;
            case 3:
                basic.btTempConnectName = name;
                basic.btTempConnectAddress = address;
                break;
            default:
                basic.btFitnessConnectName = name;
                basic.btFitnessConnectAddress = address;
                break;
        }
        basic.writeConfig(false);
    }

    // a device row was tapped: save it for the type and connect it
    @Override
    public final void onClick(View view) {
        int index = foundDevices.indexOf(view.getTag());
        String address = (String) foundDevices.get(index);
        String name = (String) deviceNames.get(index);
        if (dialog.positiveButton.getText().toString().equals("Stop")) {
            stopScan();
        }
        save(address, name);
        SensorConnection.open(activity, type, address, name);
        readSensor();
        pendingMessage = "Connecting ...";
        pendingColor = darkTheme ? 0xffeeeeee : 0xff555555;
        refreshUi();
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        type = checkedId - 1;
        readSensor();
        refreshUi();
    }

    @Override
    public final void onScanResult(String address, String name, boolean connected) {
        TextView row = dialog.createTextView();
        row.setText(name + "\n" + address);
        row.setTextSize(16.0f);
        row.setTextColor(connected ? 0xff008015 : (darkTheme ? 0xffeeeeee : 0xff333333));
        row.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        row.setTag(address);
        row.setOnClickListener(this);
        deviceList.addView(row);
    }

    @Override
    public final void onMessage(String msg) {
        showMessage(msg, 0xffff0000, "", 0, 0);
    }
}
