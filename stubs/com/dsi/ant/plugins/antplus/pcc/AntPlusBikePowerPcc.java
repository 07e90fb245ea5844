// Stand-in for the ANT+ plugin library's AntPlusBikePowerPcc, not served by any registry here: the members this app calls,
// plus power()/cadence()/wheelSpeed()/calibration() to deliver the events a run feeds. The fields the app only fills with
// receivers of events it does not use keep their short names.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;

public class AntPlusBikePowerPcc extends AntPluginPcc {

    public enum CalibrationId {
        GENERAL_CALIBRATION_REQUEST, GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CUSTOM_CALIBRATION_REQUEST,
        CUSTOM_CALIBRATION_UPDATE, CTF_ZERO_OFFSET, CUSTOM_PARAMETER_REQUEST, CUSTOM_CALIBRATION_RESPONSE,
        CUSTOM_CALIBRATION_UPDATE_SUCCESS, UNRECOGNIZED
    }

    public static class CalibrationMessage {
        public CalibrationId calibrationId;
        public Integer calibrationData;
        public Integer ctfOffset;
        public byte[] manufacturerSpecificData;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset, byte[] manufacturerSpecificData) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
            this.manufacturerSpecificData = manufacturerSpecificData;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, BigDecimal calculatedTorque);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, int instantaneousCadence);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, CalibrationMessage calibrationMessage);
    }

    public interface IAutoZeroStatusReceiver {
        void onNewAutoZeroStatus(long estTimestamp, String autoZeroStatus);
    }

    // AntPlusCommonPcc.IBatteryStatusReceiver
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, long cumulativeOperatingTime, BigDecimal batteryVoltage, String batteryStatus);
    }

    // CalculatedWheelSpeedReceiver (km/h)
    public interface CalculatedWheelSpeedReceiver {
        void onNewCalculatedWheelSpeed(long estTimestamp, BigDecimal calculatedWheelSpeed);
    }

    // CalculatedWheelDistanceReceiver (m)
    public interface CalculatedWheelDistanceReceiver {
        void onNewCalculatedWheelDistance(long estTimestamp, BigDecimal calculatedWheelDistance);
    }

    public Object B;
    public Object C;
    public IBatteryStatusReceiver batteryStatusReceiver;
    public Object E;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    public Object G;
    public Object H;
    public Object I;
    public ICalibrationMessageReceiver calibrationMessageReceiver;
    public ICalibrationMessageReceiver K;
    public IAutoZeroStatusReceiver autoZeroStatusReceiver;
    public IAutoZeroStatusReceiver M;
    public ICalculatedPowerReceiver calculatedPowerReceiver;
    public ICalculatedTorqueReceiver calculatedTorqueReceiver;
    public Object P;
    public CalculatedWheelSpeedReceiver calculatedWheelSpeedReceiver;
    public CalculatedWheelDistanceReceiver calculatedWheelDistanceReceiver;
    public Object S;
    public Object T;

    /**
     * The watts given are handed on as they are, whereas the library calculates power from the
     * meter's own torque or power readings.
     */
    public void power(BigDecimal watts) {
        if (calculatedPowerReceiver != null && delivers(211))
            calculatedPowerReceiver.onNewCalculatedPower(System.currentTimeMillis(), watts);
    }

    public void cadence(int rpm) {
        if (instantaneousCadenceReceiver != null && delivers(203))
            instantaneousCadenceReceiver.onNewInstantaneousCadence(System.currentTimeMillis(), rpm);
    }

    /**
     * Passes the km/h given straight through. In the library this receiver is an abstract class
     * built with a wheel circumference, from which the speed is worked out from the sensor's wheel
     * data.
     */
    public void wheelSpeed(BigDecimal kmh) {
        if (calculatedWheelSpeedReceiver != null && delivers(214))
            calculatedWheelSpeedReceiver.onNewCalculatedWheelSpeed(System.currentTimeMillis(), kmh);
    }

    public void calibration(CalibrationMessage message) {
        if (calibrationMessageReceiver != null && delivers(209))
            calibrationMessageReceiver.onNewCalibrationMessage(System.currentTimeMillis(), message);
    }
}
