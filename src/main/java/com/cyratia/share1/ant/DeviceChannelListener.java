/*
 * Finishes an ANT+ plugin access request for one scanned device, with channelType choosing the
 * sensor kind: 0 temperature, 1 heart rate, 2 bike power, and any other value cadence. On failure
 * it clears the matching sensor field on the shared ServiceHolder and reports "connect_failed"
 * with the result name. On success it stores the session there, reports "connected" with the
 * initial device state, then sets receivers and subscribes their event codes. Each receiver keeps
 * this listener as owner, so sensor data reaches service.reportSensorData through it.
 */
package com.cyratia.share1.ant;

import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.IHeartRateDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;

import events.EventListener;

import java.math.BigDecimal;

import tracker.ServiceHolder;

public final class DeviceChannelListener implements AntPluginPcc.IPluginAccessResultReceiver {

    /**
     * Only used for the device number in failure reports; successful reports read the number from
     * the connected session instead.
     */
    public final AsyncScanResultDeviceInfo deviceInfo;
    public final ServiceHolder service;
    /**
     * Selects the switch branch in onResultReceived; any value other than 0, 1 and 2 is handled as
     * a cadence sensor.
     */
    public final int channelType;

    public DeviceChannelListener(ServiceHolder service, AsyncScanResultDeviceInfo deviceInfo, int channelType) {
        this.channelType = channelType;
        this.service = service;
        this.deviceInfo = deviceInfo;
    }

    /**
     * The session is cast to the class for channelType before the status is checked. The caller
     * must therefore pair channelType with the matching plugin class, or a ClassCastException is
     * thrown.
     */
    @Override
    public final void onResultReceived(AntPluginPcc deviceSession, RequestAccessResult connectionStatus, DeviceState initialDeviceState) {
        switch (channelType) {

            case 0: {
                AntPlusEnvironmentPcc temperatureSensor = (AntPlusEnvironmentPcc)deviceSession;
                // A failed request clears the stored sensor rather than leaving the session from
                // an earlier connect in place.
                if (connectionStatus != RequestAccessResult.SUCCESS) {
                    service.temperatureSensor = null;
                    service.reportSensorStatus("ant_temperature", deviceInfo.getAntDeviceNumber(), "connect_failed", connectionStatus.toString());
                } else {
                    // The session is stored before receivers are attached, because the lines below
                    // reach it through service.temperatureSensor.
                    service.temperatureSensor = temperatureSensor;
                    int deviceNumber = temperatureSensor.getAntDeviceNumber();
                    service.reportSensorStatus("ant_temperature", deviceNumber, "connected", initialDeviceState.toString());
                    // Each handler is assigned to its sensor field before the subscribeToEvent call with
                    // the matching code. Cadence uses code 301 for the same kind of handler.
                    service.temperatureSensor.temperatureDataReceiver = new AssetWrapper(this, deviceNumber);
                    // AssetWrapper reports the temperature times 100, rounded, so a reading of
                    // 21.37 is sent as "tmp 2137".
                    service.temperatureSensor.subscribeToEvent(201);
                }
                break;
            }

            case 1: {
                AntPlusHeartRatePcc heartRateSensor = (AntPlusHeartRatePcc)deviceSession;
                if (connectionStatus != RequestAccessResult.SUCCESS) {
                    service.heartRateSensor = null;
                    service.reportSensorStatus("ant_hrate", deviceInfo.getAntDeviceNumber(), "connect_failed", connectionStatus.toString());
                } else {
                    service.heartRateSensor = heartRateSensor;
                    int deviceNumber = heartRateSensor.getAntDeviceNumber();
                    service.reportSensorStatus("ant_hrate", deviceNumber, "connected", initialDeviceState.toString());

                    // Heart rate setup runs in a fixed order: main data (through the legacy
                    // wrapper when needed), then RR intervals, then cumulative operating time,
                    // then codes 205 and 206.
                    AntPlusHeartRatePcc sensor = service.heartRateSensor;
                    IHeartRateDataReceiver heartRateReceiver = new HeartRateReceiver(this, deviceNumber);
                    // older plugin services need the receiver wrapped
                    if (sensor.reportedServiceVersion < 20208) {
                        // The wrapper is stored and subscribed under code 202 first. It then
                        // replaces heartRateReceiver, so the HeartRateReceiver gets its data
                        // through the wrapper.
                        AntPlusHeartRatePcc.LegacyHeartRateDataReceiver wrapper = new AntPlusHeartRatePcc.LegacyHeartRateDataReceiver();
                        wrapper.lastHeartBeatCount = -1L;
                        wrapper.lastEventTime = -1L;
                        wrapper.receiver = heartRateReceiver;
                        sensor.legacyHeartRateDataReceiver = wrapper;
                        sensor.subscribeToEvent(202);
                        heartRateReceiver = sensor.legacyHeartRateDataReceiver;
                    }
                    // Example: reportedServiceVersion 20100 subscribes 202 and then 201, with the
                    // wrapper as receiver; 20208 or higher subscribes 201 with the
                    // HeartRateReceiver directly.
                    sensor.heartRateDataReceiver = heartRateReceiver;
                    if (heartRateReceiver != null)
                        sensor.subscribeToEvent(201);
                    else
                        sensor.unsubscribeFromEvent(201);

                    // RR intervals get their own HeartRateReceiver instance, separate from the one
                    // inside the legacy wrapper.
                    HeartRateReceiver rrIntervalReceiver = new HeartRateReceiver(this, deviceNumber);
                    // RR intervals are only subscribed from version 20208 on. Older services get a
                    // log line and no RR interval receiver is set.
                    if (service.heartRateSensor.reportedServiceVersion < 20208) {
                        Log.w("s",
                                "subscribeCalculatedRrIntervalEvent requires ANT+ Plugins Service >20208, installed: "
                                + service.heartRateSensor.reportedServiceVersion);
                    } else {
                        service.heartRateSensor.calculatedRrIntervalReceiver = rrIntervalReceiver;
                        service.heartRateSensor.subscribeToEvent(207);
                    }

                    // The third constructor argument is 0 here and 1 for the cadence sensor, so
                    // one SensorEventReceiver class serves code 204 for both sensors.
                    service.heartRateSensor.cumulativeOperatingTimeReceiver = new SensorEventReceiver(this, deviceNumber, 0);
                    service.heartRateSensor.subscribeToEvent(204);
                    // Codes 205 and 206 each get a fresh EventListener on every successful
                    // connect.
                    service.heartRateSensor.A = new EventListener();
                    service.heartRateSensor.subscribeToEvent(205);
                    service.heartRateSensor.B = new EventListener();
                    service.heartRateSensor.subscribeToEvent(206);
                }
                break;
            }

            case 2: {
                AntPlusBikePowerPcc powerSensor = (AntPlusBikePowerPcc)deviceSession;
                if (connectionStatus != RequestAccessResult.SUCCESS) {
                    service.powerSensor = null;
                    service.reportSensorStatus("ant_power", deviceInfo.getAntDeviceNumber(), "connect_failed", connectionStatus.toString());
                } else {
                    service.powerSensor = powerSensor;
                    int deviceNumber = powerSensor.getAntDeviceNumber();
                    service.reportSensorStatus("ant_power", deviceNumber, "connected", initialDeviceState.toString());
                    // Power (211), torque (212) and instantaneous cadence (203) each get their own
                    // CalibrationToaster, and all of them report under "ant_power".
                    service.powerSensor.calculatedPowerReceiver = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.subscribeToEvent(211);
                    service.powerSensor.calculatedTorqueReceiver = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.subscribeToEvent(212);
                    // The wheel speed and wheel distance receivers share the circumference read
                    // once here. Because BigDecimal is immutable, a later reassignment of
                    // service.wheelCircumference does not reach them until the next connect.
                    BigDecimal circumference = service.wheelCircumference;
                    // TrackProcessor acts here as the wheel speed receiver. pager must be this
                    // listener, because onNewCalculatedWheelSpeed casts it to reach service.
                    TrackProcessor trackProcessor = new TrackProcessor();
                    trackProcessor.pager = this;
                    trackProcessor.buffer = circumference;
                    service.powerSensor.calculatedWheelSpeedReceiver = trackProcessor;
                    service.powerSensor.subscribeToEvent(214);
                    service.powerSensor.calculatedWheelDistanceReceiver = new WheelDataReceiver(this, circumference, deviceNumber);
                    service.powerSensor.subscribeToEvent(215);
                    service.powerSensor.P = new EventListener();
                    service.powerSensor.subscribeToEvent(213);
                    service.powerSensor.instantaneousCadenceReceiver = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.subscribeToEvent(203);
                    service.powerSensor.G = new EventListener();
                    service.powerSensor.subscribeToEvent(206);
                    service.powerSensor.E = new EventListener();
                    service.powerSensor.subscribeToEvent(202);
                    service.powerSensor.H = new EventListener();
                    service.powerSensor.subscribeToEvent(207);
                    service.powerSensor.I = new EventListener();
                    service.powerSensor.subscribeToEvent(208);

                    // This instance uses the constructor without a device number and receives the
                    // calibration messages for event 209.
                    CalibrationToaster calibrationToaster = new CalibrationToaster(this);
                    // Event 209 is only subscribed when neither K nor calibrationMessageReceiver is set
                    // yet, so a repeated connect does not subscribe it again; calibrationMessageReceiver
                    // is still replaced each time.
                    if (service.powerSensor.K == null && service.powerSensor.calibrationMessageReceiver == null)
                        service.powerSensor.subscribeToEvent(209);
                    service.powerSensor.calibrationMessageReceiver = calibrationToaster;

                    BookmarkDialog bookmarkDialog = new BookmarkDialog(this, deviceNumber);
                    // This follows the same once-only rule for code 210, keyed on M and autoZeroStatusReceiver.
                    if (service.powerSensor.M == null && service.powerSensor.autoZeroStatusReceiver == null)
                        service.powerSensor.subscribeToEvent(210);
                    service.powerSensor.autoZeroStatusReceiver = bookmarkDialog;

                    // Code 217 follows the same once-only rule, keyed on T and S, while S is
                    // replaced on every connect.
                    EventListener eventListener = new EventListener();
                    if (service.powerSensor.T == null && service.powerSensor.S == null)
                        service.powerSensor.subscribeToEvent(217);
                    service.powerSensor.S = eventListener;

                    // Battery status gets its own BookmarkDialog, separate from the auto-zero one
                    // above.
                    service.powerSensor.batteryStatusReceiver = new BookmarkDialog(this, deviceNumber);
                    service.powerSensor.subscribeToEvent(102);
                    service.powerSensor.B = new EventListener();
                    service.powerSensor.subscribeToEvent(100);
                    service.powerSensor.C = new EventListener();
                    service.powerSensor.subscribeToEvent(101);
                }
                break;
            }

            // Cadence sensors get calculated cadence on code 301 and cumulative operating time on
            // code 204, the same code the heart rate branch uses for operating time.
            default: {
                AntPlusBikeCadencePcc cadenceSensor = (AntPlusBikeCadencePcc)deviceSession;
                if (connectionStatus != RequestAccessResult.SUCCESS) {
                    service.cadenceSensor = null;
                    service.reportSensorStatus("ant_cadence", deviceInfo.getAntDeviceNumber(), "connect_failed", connectionStatus.toString());
                } else {
                    service.cadenceSensor = cadenceSensor;
                    int id = cadenceSensor.getAntDeviceNumber();
                    service.reportSensorStatus("ant_cadence", id, "connected", initialDeviceState.toString());
                    // AssetWrapper stores this listener as source, and its onNewCalculatedCadence
                    // casts it back to reach service. A cadence of 87.9 is reported as "cad 87"
                    // because intValue drops the fraction.
                    service.cadenceSensor.calculatedCadenceReceiver = new AssetWrapper(this, id);
                    service.cadenceSensor.subscribeToEvent(301);
                    service.cadenceSensor.cumulativeOperatingTimeReceiver = new SensorEventReceiver(this, id, 1);
                    service.cadenceSensor.subscribeToEvent(204);
                }
                break;
            }
        }

    }

}
