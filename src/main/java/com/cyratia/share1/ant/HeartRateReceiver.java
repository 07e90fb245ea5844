/*
 * Forwards one heart-rate sensor's readings to the owner's service as ant_hrate sensor data. The
 * computed rate goes as "hrt" and each RR interval as "rr".
 */
package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.IHeartRateDataReceiver;

import java.math.BigDecimal;

/**
 * Heart rate and RR interval receiver of one ANT+ heart-rate sensor.
 */
public final class HeartRateReceiver implements IHeartRateDataReceiver, AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver {
    public final DeviceChannelListener owner;
    public final int deviceNumber;

    public HeartRateReceiver(DeviceChannelListener owner, int deviceNumber) {
        this.owner = owner;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public final void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime) {
        owner.service.reportSensorData("ant_hrate", "hrt " + computedHeartRate);
    }

    @Override
    public final void onNewCalculatedRrInterval(long estTimestamp, BigDecimal calculatedRrInterval) {
        // intValue drops the fraction, so 812.7 is sent as "rr 812"; the timestamp is not passed
        // on.
        owner.service.reportSensorData("ant_hrate", "rr " + calculatedRrInterval.intValue());
    }
}
