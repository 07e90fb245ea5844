/*
 * Logs a sensor's cumulative operating time to the owner's service. The kind chooses the
 * heart-rate or cadence prefix, followed by the device number.
 */
package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

/**
 * Cumulative operating time of an ANT+ sensor. kind 0 is the heart-rate sensor, 1 the cadence
 * sensor.
 */
public final class SensorEventReceiver implements AntPluginPcc.ICumulativeOperatingTimeReceiver {
    public final DeviceChannelListener owner;
    public final int deviceNumber;
    public final int kind;

    public SensorEventReceiver(DeviceChannelListener owner, int deviceNumber, int kind) {
        this.owner = owner;
        this.deviceNumber = deviceNumber;
        this.kind = kind;
    }

    @Override
    public final void onNewCumulativeOperatingTime(long estTimestamp, long cumulativeOperatingTime) {
        // Only kind 0 selects the heart-rate prefix; every other kind, not just 1, is logged as
        // cadence, e.g. "ant_cadence 12 operating time = 3600 s".
        switch (kind) {
            case 0:
                owner.service.log("ant_hrate " + deviceNumber + " operating time = " + cumulativeOperatingTime + " s");
                break;
            default:
                owner.service.log("ant_cadence " + deviceNumber + " operating time = " + cumulativeOperatingTime + " s");
                break;
        }
    }
}
