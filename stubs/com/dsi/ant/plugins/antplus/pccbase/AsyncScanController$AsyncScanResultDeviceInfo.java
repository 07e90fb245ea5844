// Stand-in for the ANT+ plugin library's AsyncScanController.AsyncScanResultDeviceInfo (under the binary name the code imports), not served by any registry here:
// the members this app calls, plus what a run sets up for one found device (channel type, name, access result, initial state).
package com.dsi.ant.plugins.antplus.pccbase;

public class AsyncScanController$AsyncScanResultDeviceInfo {
    // 0 temperature, 1 heart rate, 2 power, 3 cadence
    public final int type;
    public final int number;
    public final String name;
    public k0.d_2 result = k0.d_2.SUCCESS;
    public k0.b_2 state = k0.b_2.TRACKING;
    // the sensor the access request handed out
    public l0.f_2 pcc;

    public AsyncScanController$AsyncScanResultDeviceInfo(int type, int number, String name) {
        this.type = type;
        this.number = number;
        this.name = name;
    }

    // getAntDeviceNumber
    public int a() {
        return number;
    }
}
