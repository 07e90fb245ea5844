/*
 * Reports each wheel distance from a power meter to the owner's service as ant_power sensor data.
 */
package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;

import java.math.BigDecimal;

/**
 * Wheel distance of an ANT+ power meter, computed by the plugin with the wheel circumference
 * captured at connect time.
 */
public final class WheelDataReceiver implements AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver {
    public final DeviceChannelListener owner;
    public final BigDecimal circumference;
    public final int deviceNumber;

    public WheelDataReceiver(DeviceChannelListener owner, BigDecimal circumference, int deviceNumber) {
        this.owner = owner;
        this.circumference = circumference;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public final void onNewCalculatedWheelDistance(long estTimestamp, BigDecimal calculatedWheelDistance) {
        // toPlainString keeps exponent notation out of the text, so a value of 1.2E+3 is sent as
        // "dst 1200".
        owner.service.reportSensorData("ant_power", "dst " + calculatedWheelDistance.toPlainString());
    }
}
