/*
 * Robolectric tests of the ANT+ sensor path. AntPluginPcc.devices decides what a search finds and
 * how each device answers, through its access result and state. The app is started through AppRun,
 * and a sensor is chosen in the menu dialog or loaded from the saved settings. Values pushed
 * through a device's pcc are then checked in the activity's fields, status icons, log and toasts.
 */
package com.cyratia.stracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.ThemedDialogFragment;

import com.cyratia.service.DataService;
import com.cyratia.widgets.DataView;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationId;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationMessage;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AntTest extends AppRun {
    @After
    public void clear() {
        // The device list is static, so without this the devices of one test would still be found
        // in the next.
        AntPluginPcc.devices.clear();
    }

    // the phone has the ANT+ plugins; the search finds the devices set up in AntPluginPcc.devices
    @Before
    public void plugins() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.dsi.ant.plugins.antplus";
        plugin.versionName = "3.9.0";
        // Installing the package through the shadow package manager lets the app read its
        // versionName; the first test finds it in the log as ant_plugins_version.
        shadowOf(app.getPackageManager()).installPackage(plugin);
    }

    /**
     * Depth-first search that starts at v itself and returns the first TextView whose text
     * contains the fragment, or null. A device name therefore matches the whole row text around
     * it.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void antHeartRateSensorConnectsAndDeliversValues() throws Exception {
        // The dialog rows checked below show the second constructor argument in parentheses after
        // the name.
        AsyncScanResultDeviceInfo hrm = new AsyncScanResultDeviceInfo(1, 23417, "HRM-Run 23417");
        AsyncScanResultDeviceInfo pm = new AsyncScanResultDeviceInfo(2, 5120, "Vector 5120");
        AntPluginPcc.devices.add(hrm);
        AntPluginPcc.devices.add(pm);
        start();
        String log = log(a);
        assertTrue(log.contains("ant_plugins_version = 3.9.0"));

        // menu "ANT +": the search lists both sensors, a tap saves and connects one
        a.mainMenu.onItemSelected(null, 4, 13);
        // The dialog is added through a fragment transaction, so the looper must run before
        // lastDialog can see it.
        ShadowLooper.idleMainLooper();
        ThemedDialogFragment f = lastDialog(a);
        View root = f.getDialog().getWindow().getDecorView();
        assertNotNull(find(root, "Power:  Vector 5120  (5120)"));
        find(root, "Heart Rate:  HRM-Run 23417  (23417)").performClick();
        // pump(0) hands any queued service intents to the data service and runs the looper before
        // the saved name, id and state are read.
        pump(0);
        assertEquals("HRM-Run 23417", a.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).getString("ant_hrate_connect_name", ""));
        assertEquals("23417", a.antHeartrateId);
        assertEquals("TRACKING", a.antHeartrateState);
        a.updateStatusArea();
        assertEquals(View.VISIBLE, a.heartrateIcon.getVisibility());
        // A TRACKING sensor's icon is at 0.9; the second test shows 0.7 for one still SEARCHING.
        assertEquals(0.9f, a.heartrateIcon.getAlpha(), 0.01f);

        ((AntPlusHeartRatePcc) hrm.pcc).heartRate(142);
        // heartRate on the pcc the plugin made for this device acts as a measurement event, and
        // tick lets the service's next one-second tick copy it into the activity.
        tick();
        assertEquals(142, a.heartRate);
        // field refreshes the found field before returning it, so label and value are current; the
        // trailing space in "142 " is part of the drawn value.
        DataView hr = field(22);
        assertEquals("Heart Rate (HRM-Run 23417)", hr.label);
        assertEquals("142 ", hr.value);

        // the power meter: power and cadence reach their fields, only the first calibration shows
        a.mainMenu.onItemSelected(null, 4, 13);
        ShadowLooper.idleMainLooper();
        f = lastDialog(a);
        // Finding by the name alone works because the row text starts with the sensor type label.
        find(f.getDialog().getWindow().getDecorView(), "Vector 5120").performClick();
        pump(0);
        assertEquals("5120", a.antPowerId);
        AntPlusBikePowerPcc power = (AntPlusBikePowerPcc) pm.pcc;
        power.power(new BigDecimal("231"));
        power.cadence(88);
        tick();
        assertEquals(231.0f, a.power, 0.01f);
        assertEquals(88, a.cadence);
        assertEquals("Power  (Vector 5120)", field(30).label);
        assertTrue(field(30).value.contains("231"));
        // Counting from the toasts already shown isolates the calibrations. Two arrive and one
        // toast appears, and its text carries the first message's 412, so the later 415 gets no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        power.calibration(new CalibrationMessage(CalibrationId.GENERAL_CALIBRATION_SUCCESS, 412, null, null));
        power.calibration(new CalibrationMessage(CalibrationId.GENERAL_CALIBRATION_SUCCESS, 415, null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("GENERAL_CALIBRATION_SUCCESS\n data = 412", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedSensorThatRefusesAccessLeavesItsSlotEmpty() throws Exception {
        AsyncScanResultDeviceInfo hrm = new AsyncScanResultDeviceInfo(1, 23417, "HRM-Run 23417");
        // The plugin answers this device's access request with CHANNEL_NOT_AVAILABLE instead of
        // success.
        hrm.result = RequestAccessResult.CHANNEL_NOT_AVAILABLE;
        AntPluginPcc.devices.add(hrm);
        AsyncScanResultDeviceInfo cad = new AsyncScanResultDeviceInfo(3, 771, "Cadence 771");
        cad.state = DeviceState.SEARCHING;
        AntPluginPcc.devices.add(cad);
        // Three saved sensors: the heart rate by name, which refuses access; the cadence by its
        // device number as text, which still connects; and a power name that no listed device has,
        // reported in the log as SEARCH_TIMEOUT.
        prefs("ant_hrate_connect_name", "HRM-Run 23417", "ant_cadence_connect_name", "771", "ant_power_connect_name", "Gone 1");
        start();
        // The instance pump created during start, whose holder the assertions read.
        DataService ds = service.get();
        // the data service's "connect" starts the saved sensors
        assertNull(ds.antHolder.heartRateSensor);
        assertNull(ds.antHolder.powerSensor);
        assertNotNull(ds.antHolder.cadenceSensor);
        String log = log(a);
        assertTrue(log.contains("device: ant_hrate connect_failed CHANNEL_NOT_AVAILABLE"));
        assertTrue(log.contains("device: ant_power connect_failed SEARCH_TIMEOUT"));
        // The refused sensor leaves the activity's id empty as well as the holder slot.
        assertEquals("", a.antHeartrateId);
        // a searching cadence sensor shows dim, its events are not delivered until it tracks
        assertEquals("771", a.antCadenceId);
        assertEquals("SEARCHING", a.antCadenceState);
        a.updateStatusArea();
        assertEquals(0.7f, a.cadenceIcon.getAlpha(), 0.01f);
        ((AntPlusBikeCadencePcc) cad.pcc).cadence(new BigDecimal("90"));
        tick();
        assertEquals(0, a.cadence);
        // Only the pcc state changes between the two identical events, so the state alone decides
        // whether 90 reaches the activity.
        cad.pcc.state = DeviceState.TRACKING;
        ((AntPlusBikeCadencePcc) cad.pcc).cadence(new BigDecimal("90"));
        tick();
        assertEquals(90, a.cadence);
    }

    // menu -> ANT + goes to the data service's holder: a second heart-rate sensor releases the first,
    // only its values and name reach the field; exit stops the service, which releases it.
    @Test
    public void menuSensorReplacesTheServicesSensorOfItsType() throws Exception {
        // Both devices are built with the same first argument, so the second competes for the
        // first's slot in the holder.
        AsyncScanResultDeviceInfo first = new AsyncScanResultDeviceInfo(1, 23417, "HRM-Run 23417");
        AsyncScanResultDeviceInfo second = new AsyncScanResultDeviceInfo(1, 4711, "HRM-Pro 4711");
        AntPluginPcc.devices.add(first);
        AntPluginPcc.devices.add(second);
        start();
        // Each pass opens the menu dialog anew and taps one sensor: the first, then the second.
        for (String name : new String[] {"HRM-Run 23417", "HRM-Pro 4711"}) {
            a.mainMenu.onItemSelected(null, 4, 13);
            ShadowLooper.idleMainLooper();
            find(lastDialog(a).getDialog().getWindow().getDecorView(), name).performClick();
            pump(0);
        }
        DataService ds = service.get();
        // assertSame shows the holder now keeps exactly the second device's pcc object.
        assertSame(second.pcc, ds.antHolder.heartRateSensor);
        assertEquals("4711", a.antHeartrateId);
        ((AntPlusHeartRatePcc) second.pcc).heartRate(151);
        ((AntPlusHeartRatePcc) first.pcc).heartRate(177);
        // The released sensor's 177 is sent after 151, yet the field shows 151, so the replaced
        // sensor's events no longer reach the activity.
        tick();
        assertEquals(151, a.heartRate);
        assertEquals("Heart Rate (HRM-Pro 4711)", field(22).label);
        assertEquals("151 ", field(22).value);

        // The left button ends the run: the shadow application records that the DataService was
        // stopped, and destroy() then runs its onDestroy, which closes the held pcc.
        click(a.leftButton);
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(ds.antHolder.heartRateSensor);
        assertEquals(DeviceState.CLOSED, second.pcc.state);
    }
}
