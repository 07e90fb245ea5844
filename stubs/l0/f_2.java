// Stand-in for the ANT+ plugin library's AntPluginPcc (R8 name l0.f_2), not served by any registry here: the members this app calls,
// plus a search whose devices a run sets up (devices) and an access request answered with each device's preset result.
package l0;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController$AsyncScanResultDeviceInfo;

import java.util.ArrayList;

public class f_2 {

    // AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver
    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, long cumulativeOperatingTime);
    }

    public static final class DeviceInfo {
        // display name
        public String e = "";
    }

    // the devices the search finds
    public static final ArrayList<AsyncScanController$AsyncScanResultDeviceInfo> devices = new ArrayList<>();

    public final DeviceInfo o = new DeviceInfo();
    public int deviceNumber;
    public k0.b_2 state;
    public final ArrayList<Integer> subscribed = new ArrayList<>();

    // getAntDeviceNumber
    public int d() {
        return deviceNumber;
    }

    // subscribeToEvent
    public void r(int event) {
        if (!subscribed.contains(event))
            subscribed.add(event);
    }

    // unsubscribeFromEvent
    public void t(int event) {
        subscribed.remove(Integer.valueOf(event));
    }

    // releaseAccess: no more events
    public void releaseAccess() {
        state = k0.b_2.CLOSED;
    }

    // handleConnectionBroke
    public void g(String reason) {
        state = k0.b_2.DEAD;
    }

    public boolean delivers(int event) {
        return state == k0.b_2.TRACKING && subscribed.contains(event);
    }

    // searches for devices of one channel type (0 temperature, 1 heart rate, 2 power, 3 cadence)
    public static ArrayList<AsyncScanController$AsyncScanResultDeviceInfo> search(int channelType) {
        ArrayList<AsyncScanController$AsyncScanResultDeviceInfo> found = new ArrayList<>();
        for (AsyncScanController$AsyncScanResultDeviceInfo info : devices)
            if (info.type == channelType)
                found.add(info);
        return found;
    }

    // requestAccess: answers with the device's preset result
    public static void requestAccess(AsyncScanController$AsyncScanResultDeviceInfo info, e_2 receiver) {
        f_2 pcc = null;
        if (info.result == k0.d_2.SUCCESS) {
            if (info.type == 0) pcc = new i0.i_2();
            else if (info.type == 1) pcc = new i0.s_2();
            else if (info.type == 2) pcc = new i0.g_2();
            else pcc = new i0.a_2();
            pcc.o.e = info.name;
            pcc.deviceNumber = info.number;
            pcc.state = info.state;
            info.pcc = pcc;
        }
        receiver.a(pcc, info.result, info.state);
    }
}
