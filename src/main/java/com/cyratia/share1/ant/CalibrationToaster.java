/*
 * Receives bike power meter events from the ANT+ plugin and passes them on through owner.service.
 * Power, torque and instantaneous cadence become "ant_power" sensor data strings, and a
 * calibration message becomes a short toast. The counter that limits toasts is kept on the
 * service, so the one-toast rule holds across all instances that share that service.
 */
package com.cyratia.share1.ant;

import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationId;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationMessage;

import app.util.TextUtils;

import java.math.BigDecimal;

public final class CalibrationToaster implements AntPlusBikePowerPcc.ICalibrationMessageReceiver, AntPlusBikePowerPcc.ICalculatedPowerReceiver,
        AntPlusBikePowerPcc.ICalculatedTorqueReceiver, AntPlusBikePowerPcc.IInstantaneousCadenceReceiver {

    /**
     * The toast text is built in this order: calibration id name, then data, then the manufacturer
     * bytes for the two custom ids, then the offset. Each part after the name appears only when it
     * is present or non-empty.
     */
    public void showCalibration(CalibrationMessage message) {
        Integer calibrationData = message.calibrationData;
        CalibrationId status = message.calibrationId;
        String text = "";
        // The bytes print signed, so 0xFF shows as [-1].
        switch (status) {
            case CUSTOM_CALIBRATION_RESPONSE:
            case CUSTOM_CALIBRATION_UPDATE_SUCCESS: {
                byte[] data = message.manufacturerSpecificData;
                int size = data.length;
                for (int i = 0; i < size; ++i) {
                    text = text + "[" + data[i] + "]";
                }
                break;
            }
            default:
                break;
        }
        // only the first calibration message is shown
        if(owner.service.calibrationMessageCount++ > 0)
            return;
        String s = status.toString();
        if (calibrationData != null)
            s = TextUtils.newBuilderWith(s, "\n data = ").append(calibrationData.toString()).toString();
        if (text.length() > 0)
            s += "\n bytes = " + text;
        Integer ctfOffset = message.ctfOffset;
        if (ctfOffset != null)
            s = TextUtils.newBuilderWith(s, "\n offset = ").append(ctfOffset.toString()).toString();
        Toast.makeText(owner.service.context, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNewCalibrationMessage(long estTimestamp, CalibrationMessage calibrationMessage) {
        showCalibration(calibrationMessage);
    }

    @Override
    public void onNewCalculatedPower(long estTimestamp, BigDecimal calculatedPower) {
        // intValue drops the fraction, so 250.9 watts is reported as "pwr 250".
        owner.service.reportSensorData("ant_power", "pwr " + calculatedPower.intValue());
    }

    @Override
    public void onNewCalculatedTorque(long estTimestamp, BigDecimal calculatedTorque) {
        // toPlainString keeps exponent notation out of the string, so a value of 1E+1 is sent as
        // "10".
        owner.service.reportSensorData("ant_power", "trq " + calculatedTorque.toPlainString());
    }

    @Override
    public void onNewInstantaneousCadence(long estTimestamp, int instantaneousCadence) {
        owner.service.reportSensorData("ant_power", "cad " + instantaneousCadence);
    }

    public CalibrationToaster(DeviceChannelListener owner) {
        this.owner = owner;
    }

    /**
     * This listener's service receives all the data and supplies both the toast context and the
     * calibration counter.
     */
    public final DeviceChannelListener owner;

    public CalibrationToaster(DeviceChannelListener owner, int deviceNumber) {
        super();
        this.owner = owner;
    }

}
