// Stand-in for the ANT+ plugin library's AntPluginPcc, not served by any registry here: the members this app calls,
// plus a search whose devices a run sets up (devices) and an access request answered with each device's preset result.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;

import java.util.ArrayList;

public class AntPluginPcc {

    public interface IPluginAccessResultReceiver {
        void onResultReceived(AntPluginPcc pcc, RequestAccessResult result, DeviceState initialDeviceState);
    }

    // AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver
    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, long cumulativeOperatingTime);
    }

    // the devices the search finds
    public static final ArrayList<AsyncScanResultDeviceInfo> devices = new ArrayList<>();

    public String deviceName = "";
    public int deviceNumber;
    public DeviceState state;
    public final ArrayList<Integer> subscribed = new ArrayList<>();

    public int getAntDeviceNumber() {
        return deviceNumber;
    }

    public void subscribeToEvent(int event) {
        if (!subscribed.contains(event))
            subscribed.add(event);
    }

    public void unsubscribeFromEvent(int event) {
        subscribed.remove(Integer.valueOf(event));
    }

    // releaseAccess: no more events
    public void releaseAccess() {
        state = DeviceState.CLOSED;
    }

    public void handleConnectionBroke(String reason) {
        state = DeviceState.DEAD;
    }

    public boolean delivers(int event) {
        return state == DeviceState.TRACKING && subscribed.contains(event);
    }

    // searches for devices of one channel type (0 temperature, 1 heart rate, 2 power, 3 cadence)
    public static ArrayList<AsyncScanResultDeviceInfo> search(int channelType) {
        // Filters a fixed list set up by the run instead of searching the radio, so it returns at
        // once.
        ArrayList<AsyncScanResultDeviceInfo> found = new ArrayList<>();
        for (AsyncScanResultDeviceInfo info : devices)
            if (info.type == channelType)
                found.add(info);
        return found;
    }

    // requestAccess: answers with the device's preset result
    public static void requestAccess(AsyncScanResultDeviceInfo info, IPluginAccessResultReceiver receiver) {
        // The receiver is called at once on the calling thread, with a null pcc unless the preset
        // result is SUCCESS; the library answers asynchronously from the plugin service.
        AntPluginPcc pcc = null;
        if (info.result == RequestAccessResult.SUCCESS) {
            if (info.type == 0) pcc = new AntPlusEnvironmentPcc();
            else if (info.type == 1) pcc = new AntPlusHeartRatePcc();
            else if (info.type == 2) pcc = new AntPlusBikePowerPcc();
            else pcc = new AntPlusBikeCadencePcc();
            pcc.deviceName = info.name;
            pcc.deviceNumber = info.number;
            pcc.state = info.state;
            info.pcc = pcc;
        }
        receiver.onResultReceived(pcc, info.result, info.state);
    }
}
