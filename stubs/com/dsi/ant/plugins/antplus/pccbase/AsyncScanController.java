// Stand-in for the ANT+ plugin library's AsyncScanController, not served by any registry here: the members this app calls,
// plus what a run sets up for one found device (channel type, name, access result, initial state).
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController {

    public static class AsyncScanResultDeviceInfo {
        // 0 temperature, 1 heart rate, 2 power, 3 cadence
        public final int type;
        public final int number;
        public final String name;
        /**
         * The result and state are preset per device here, whereas the library gets them from the
         * plugin service.
         */
        public RequestAccessResult result = RequestAccessResult.SUCCESS;
        public DeviceState state = DeviceState.TRACKING;
        // the sensor the access request handed out
        public AntPluginPcc pcc;

        public AsyncScanResultDeviceInfo(int type, int number, String name) {
            this.type = type;
            this.number = number;
            this.name = name;
        }

        public int getAntDeviceNumber() {
            return number;
        }
    }
}
