/*
 * Logs the auto-zero and battery reports of one power meter to the owner's service. Each line is
 * tagged with ant_power and the device number.
 */
package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;

import java.math.BigDecimal;

/**
 * Auto-zero and battery status receiver of an ANT+ power meter.
 */
public final class BookmarkDialog implements AntPlusBikePowerPcc.IAutoZeroStatusReceiver, AntPlusBikePowerPcc.IBatteryStatusReceiver {
    public final DeviceChannelListener owner;
    public final int deviceNumber;

    public BookmarkDialog(DeviceChannelListener owner, int deviceNumber) {
        this.owner = owner;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public final void onNewAutoZeroStatus(long estTimestamp, String autoZeroStatus) {
        owner.service.log("ant_power " + deviceNumber + " auto zero = " + autoZeroStatus);
    }

    @Override
    public final void onNewBatteryStatus(long estTimestamp, long cumulativeOperatingTime, BigDecimal batteryVoltage, String batteryStatus) {
        // Example: status text OK and voltage 3.01 from device 77 log "ant_power 77 battery = OK
        // (3.01 V)".
        owner.service.log("ant_power " + deviceNumber + " battery = " + batteryStatus + " (" + batteryVoltage + " V)");
    }
}
