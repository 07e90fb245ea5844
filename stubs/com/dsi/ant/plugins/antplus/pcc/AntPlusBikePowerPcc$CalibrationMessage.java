// Stand-in for the ANT+ plugin library's AntPlusBikePowerPcc.CalibrationMessage (under the binary name the code imports), not served by any registry here: the members this app calls.
package com.dsi.ant.plugins.antplus.pcc;

public class AntPlusBikePowerPcc$CalibrationMessage {
    // calibrationId, calibrationData, ctfOffset, manufacturerSpecificData
    public i0.d_2 a;
    public Integer b;
    public Integer c;
    public byte[] d;

    public AntPlusBikePowerPcc$CalibrationMessage(i0.d_2 id, Integer data, Integer offset, byte[] bytes) {
        a = id;
        b = data;
        c = offset;
        d = bytes;
    }
}
