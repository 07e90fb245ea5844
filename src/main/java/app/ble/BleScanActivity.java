/*
 * Base for a BLE sensor scan dialog: it holds the dialog's views and texts, builds Bluetooth LE
 * scan filters from sensorFilter, and switches the dialog between scanning and idle. startScan
 * resets the message and device list, hands filters and low-latency settings to an ActivityTask
 * worker and posts a ScanTimeout on handler after one second. stopScan restores the Scan button,
 * cancels every pending handler callback and stops leScanner with scanCallback. refreshUi and
 * updateInfo redraw the title, subtitle, info and message views from the string fields, with state
 * as the index into textColors and levelTypefaceStyles. Subclasses supply onScanResult and
 * onMessage.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.activity.ActivityTask;

import app.dialog.DialogBuilder;

import tasks.DelayedMessage;

import timers.ScanTimeout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class BleScanActivity {
    static {
        // makes sure the attribute table is initialized
        HashMap attributes = BleConstants.attributes;
    }

    /**
     * Full 128-bit forms of the 16-bit service UUIDs named in the trailing comments; startScan
     * turns them into ParcelUuid scan filters.
     */
    public static final String uuidHeartRate =             "0000180d-0000-1000-8000-00805f9b34fb";   // org.bluetooth.service.heart_rate
    public static final String uuidCyclingPower =          "00001818-0000-1000-8000-00805f9b34fb";   // org.bluetooth.service.cycling_power
    public static final String uuidCyclingSpeedCadence =   "00001816-0000-1000-8000-00805f9b34fb";   // org.bluetooth.service.cycling_speed_and_cadence
    public static final String uuidEnvironmentalSensing =  "0000181a-0000-1000-8000-00805f9b34fb";   // org.bluetooth.service.environmental_sensing
    public static final String uuidFitnessMachine =        "00001826-0000-1000-8000-00805f9b34fb";   // org.bluetooth.service.fitness_machine

    /**
     * Three ARGB colours per level, parallel to levelTypefaceStyles; levelColorsAlt swaps the
     * first two and uses a lighter green for the third.
     */
    public static final int[] levelColors = { 0xffbbbbbb, 0xff666666, 0xff008015 };
    public static final int[] levelColorsAlt = { 0xff666666, 0xffbbbbbb, 0xff40a060 };
    public static final int[] levelTypefaceStyles = { Typeface.NORMAL, Typeface.BOLD, Typeface.BOLD };

    public int scanPhase;
    /**
     * Picks the filters startScan builds: "hrt", "pwr", "cad", "tmp", "fit", or "all" for all
     * five; any other value builds none, and it must not be null.
     */
    public String sensorFilter;
    public String titleText;
    public String subtitleText;
    public String pendingMessage;
    public int pendingColor;
    public String batteryText;
    public String defaultInfoText;
    public String infoText;
    public boolean scanning;
    public boolean connected;
    public boolean showAll;
    public boolean hasLocation;
    public boolean armed;
    // index into textColors and levelTypefaceStyles
    public int state;
    public String readyText;
    public String notFoundText;
    public String timeoutText;
    public String errorText;
    public String hintText;
    public String startText;
    public String stopText;
    public String warningText;
    public String idleText;
    public String doneText;
    public String stateZeroText;
    public boolean darkTheme;
    public String stateOneText;
    /**
     * Colours indexed by state; setViewText, refreshUi and updateInfo read textColors[state], so
     * it needs an entry at each state index they use.
     */
    public int[] textColors;
    public Activity activity;
    public File logFile;
    public DialogBuilder dialog;
    public LinearLayout contentLayout;
    public LinearLayout subtitleLayout;
    public LinearLayout deviceList;
    public ScrollView scrollView;
    public ProgressBar progressBar;
    public TextView countdownView;
    public TextView messageView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView infoView;
    public CheckBox filterCheck;
    public CheckBox showAllCheck;
    public Handler handler;
    /**
     * A new task is made on every startScan; stopScan and refreshUi cancel it through
     * handler.removeCallbacksAndMessages.
     */
    public ScanTimeout scanTimeoutTask;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public DeviceScanCallback scanCallback;
    /**
     * Cleared at each scan start; stopScan shows a not-found or timeout message only while it is
     * still empty.
     */
    public ArrayList foundDevices;
    public ArrayList deviceNames;
    public int scanCount;
    public int maxCount;

    /**
     * Scales by densityDpi / 160 and rounds by adding 0.5 before the int cast; for densityDpi 420
     * and 10 dp, 2.625 × 10 + 0.5 = 26.75 gives 26.
     */
    public final int dpToPx(float dp) {
        return (int) (activity.getResources().getDisplayMetrics().densityDpi / 160.0F * dp + 0.5);
    }

    /**
     * An empty level clears batteryText instead of producing a bare label; "87" gives "Battery  87
     * %" with two spaces after the word. level must not be null.
     */
    public final void setBattery(String level) {
        if (level.equals("")) {
            batteryText = "";
        } else {
            batteryText = "Battery  " + level + " %";
        }
    }

    /**
     * Empty text hides the view with GONE so it takes no space; otherwise the view shows in
     * textColors[state], so state must be a valid index here.
     */
    public final void setViewText(TextView view, String text) {
        if (text.equals("")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setTextColor(textColors[state]);
        view.setText(text);
    }

    // shows a message and, if delay > 0, posts the next message after that delay
    public final void showMessage(String message, int color, String nextMessage, int nextColor, int delay) {
        messageView.setText(message);
        messageView.setTextColor(color);
        messageView.setVisibility(View.VISIBLE);
        // With delay 0 nothing is posted and the progress bar is left as it is, which is how
        // startScan and stopScan call it.
        if (delay > 0) {
            setProgressVisible(true);
            handler.postDelayed(new DelayedMessage(this, nextMessage, nextColor, 2), delay);
        }
    }

    public final void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            countdownView.setText("");
            countdownView.setVisibility(View.GONE);
        }
    }

    public final void startScan() {
        // Made here but posted only at the end, after the worker has started.
        scanTimeoutTask = new ScanTimeout(2, this);

        pendingMessage = "";
        if (darkTheme) {
            showMessage(readyText, 0xffeeeeee, "", 0, 0);
        } else {
            showMessage(readyText, 0xff555555, "", 0, 0);
        }
        setProgressVisible(true);
        foundDevices.clear();
        deviceList.removeAllViews();

        // One ScanFilter.Builder is reused: each build() takes the UUID set just before it, so
        // with "all" the list gets five filters, one per service.
        ArrayList filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Mask bits set to 1 must match, so only bits 16 to 31 of the UUID, the 16-bit service
        // number, are compared; for heart rate only 0x180d is checked.
        ParcelUuid uuidMask = ParcelUuid.fromString("0000ffff-0000-0000-0000-000000000000");
        if (sensorFilter.equals("hrt") || sensorFilter.equals("all")) {
            builder.setServiceUuid(
                    ParcelUuid.fromString(uuidHeartRate),
                    uuidMask
            );
            filters.add(builder.build());
        }
        if (sensorFilter.equals("pwr") || sensorFilter.equals("all")) {
            builder.setServiceUuid(
                    ParcelUuid.fromString(uuidCyclingPower),
                    uuidMask
            );
            filters.add(builder.build());
        }
        if (sensorFilter.equals("cad") || sensorFilter.equals("all")) {
            builder.setServiceUuid(
                    ParcelUuid.fromString(uuidCyclingSpeedCadence),
                    uuidMask
            );
            filters.add(builder.build());
        }
        if (sensorFilter.equals("tmp") || sensorFilter.equals("all")) {
            // The one-argument setServiceUuid sets no mask, so this and the fitness machine filter
            // compare the full 128-bit UUID.
            builder.setServiceUuid(
                    ParcelUuid.fromString(uuidEnvironmentalSensing)
            );
            filters.add(builder.build());
        }
        if (sensorFilter.equals("fit") || sensorFilter.equals("all")) {
            builder.setServiceUuid(ParcelUuid.fromString(uuidFitnessMachine));
            filters.add(builder.build());
        }

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = settingsBuilder.build();
        showAll = showAllCheck.isChecked();

        countdownView.setText(String.format("%d", Integer.valueOf(12)));
        setProgressVisible(true);

        TextView scanButton = dialog.positiveButton;
        scanButton.setText("Stop");
        scanButton.setTextColor(0xffff0000);

        // The scan itself is started by the ActivityTask worker with the filters and settings
        // built above; an empty filter list is passed on as is.
        new ActivityTask(
                this, filters, settings, 7
        ).startWorker();

        handler.postDelayed(scanTimeoutTask, 1000L);
    }

    /**
     * Returns the dialog to idle: the button goes back to Scan in the theme's text colour before
     * the scan is stopped.
     */
    public final void stopScan() {
        TextView scanButton = dialog.positiveButton;
        scanButton.setText("Scan");
        boolean darkTheme = this.darkTheme;
        if (darkTheme) {
            scanButton.setTextColor(0xffeeeeee);
        } else {
            scanButton.setTextColor(0xff333333);
        }
        // Drops the posted ScanTimeout and any DelayedMessage together, so neither runs after the
        // scan is stopped.
        handler.removeCallbacksAndMessages(null);
        leScanner.stopScan(scanCallback);
        setProgressVisible(false);
        // A message appears only when nothing was found: state 2 shows timeoutText in red, any
        // other state shows notFoundText, pale yellow on the dark theme and red on the light one.
        if (foundDevices.size() == 0) {
            if (state == 2) {
                showMessage(timeoutText, 0xffff0000, "", 0, 0);
            } else {
                String message = notFoundText;
                if (darkTheme) {
                    showMessage(message, 0xffffffaa, "", 0, 0);
                } else {
                    showMessage(message, 0xffff0000, "", 0, 0);
                }
            }
        }
    }

    /**
     * Redraws the dialog from the text fields: the pending message is shown once and then cleared,
     * and the subtitle row is hidden when subtitleText is empty.
     */
    public final void refreshUi() {
        if (pendingMessage.equals("")) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(pendingMessage);
            messageView.setTextColor(pendingColor);
            pendingMessage = "";
        }
        titleView.setText(titleText);
        subtitleView.setText(subtitleText);
        updateInfo();

        TextView doneButton = dialog.negativeButton;
        if (subtitleText.equals("")) {
            subtitleLayout.setVisibility(View.GONE);
        } else {
            subtitleLayout.setVisibility(View.VISIBLE);
        }
        // States below 1, including -1, label the negative button "Done"; the others use doneText.
        if (state < 1) {
            doneButton.setText("Done");
        } else {
            doneButton.setText(doneText);
        }

        // State -1 keeps the current colours and typeface, as it is not an index into textColors.
        if (state != -1) {
            titleView.setTextColor(textColors[state]);
            subtitleView.setTextColor(textColors[state]);
            titleView.setTypeface(null, levelTypefaceStyles[state]);
        }

        // Also cancels any pending timeout or delayed message and hides the progress bar, so no
        // posted task runs after the redraw.
        handler.removeCallbacksAndMessages(null);
        setProgressVisible(false);
    }

    /**
     * In states 0 and 1 the text is set even when empty, so the view stays visible. In state 2,
     * empty text hides the view. Other states keep the old text, and state -1 the old colour.
     */
    public final void updateInfo() {
        if (state != -1)
            infoView.setTextColor(textColors[state]);
        infoView.setVisibility(View.VISIBLE);
        if (state == 0) {
            infoView.setText(stateZeroText);
        }
        else if (state == 1) {
            infoView.setText(stateOneText);
        }
        else if (state == 2) {
            // A battery text, once set, takes the place of defaultInfoText.
            if (batteryText != "") {
                setViewText(infoView, batteryText);
            } else {
                setViewText(infoView, defaultInfoText);
            }
        }
    }

    public abstract void onScanResult(String address, String name, boolean connected);

    public abstract void onMessage(String msg);
}
