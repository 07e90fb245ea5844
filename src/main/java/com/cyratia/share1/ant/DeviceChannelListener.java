package com.cyratia.share1.ant;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController$AsyncScanResultDeviceInfo;

import events.EventListener;

import i0.q_2;
import i0.s_2;

import java.math.BigDecimal;
import java.util.Objects;

import tracker.ServiceHolder;

/**
 * Handles one connection result. channelType picks the sensor: 0 is temperature, 1 is heart rate,
 * 2 is power, and any other value is cadence. deviceSession is cast to match.
 */
public final class DeviceChannelListener implements l0.e_2 {

    public final AsyncScanController$AsyncScanResultDeviceInfo deviceInfo;
    public final ServiceHolder service;
    public final int channelType;

    public DeviceChannelListener(ServiceHolder service, AsyncScanController$AsyncScanResultDeviceInfo deviceInfo, int channelType) {
        this.channelType = channelType;
        this.service = service;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void a(l0.f_2 deviceSession, k0.d_2 connectionStatus, k0.b_2 connectionInfo) {

        AsyncScanController$AsyncScanResultDeviceInfo deviceInfo = this.deviceInfo;
        // Only SUCCESS counts as connected. Any other status clears the service slot and reports
        // connect_failed, using the device number from the scan result because no session is
        // usable.
        k0.d_2 connectionStatus1 = k0.d_2.SUCCESS;
        ServiceHolder service = this.service;

        switch (channelType) {

            case 0: {
                i0.i_2 temperatureSensor = (i0.i_2)deviceSession;
                connectionStatus.toString();
                service.getClass();
                if (connectionStatus != connectionStatus1) {
                    service.temperatureSensor = null;
                    service.reportSensorStatus("ant_temperature", deviceInfo.a(), "connect_failed", connectionStatus.toString());
                } else {
                    service.temperatureSensor = temperatureSensor;
                    String deviceName = temperatureSensor.o.e;
                    int deviceNumber = temperatureSensor.d();
                    Objects.toString(connectionInfo);
                    // On success the reported device number comes from the connected session, not
                    // from the scan result.
                    service.reportSensorStatus("ant_temperature", deviceNumber, "connected", connectionInfo.toString());
                    // Each handler is assigned to its sensor field before the r call with the
                    // matching code. Cadence uses code 301 for the same kind of handler.
                    service.temperatureSensor.E = new AssetWrapper(this, deviceNumber);
                    service.temperatureSensor.r(201);
                }
                break;
            }

            case 1: {
                s_2 heartRateSensor = (s_2)deviceSession;
                connectionStatus.toString();
                service.getClass();
                if (connectionStatus != connectionStatus1) {
                    service.heartRateSensor = null;
                    service.reportSensorStatus("ant_hrate", deviceInfo.a(), "connect_failed", connectionStatus.toString());
                } else {
                    service.heartRateSensor = heartRateSensor;
                    String deviceName = heartRateSensor.o.e;
                    int deviceNumber = heartRateSensor.d();
                    Objects.toString(connectionInfo);
                    service.reportSensorStatus("ant_hrate", deviceNumber, "connected", connectionInfo.toString());

                    s_2 sensor = service.heartRateSensor;
                    q_2 heartRateReceiver = new HeartRateReceiver(this, deviceNumber);
                    // older plugin services need the receiver wrapped
                    if (sensor.r < 20208) {
                        m0.a_2 wrapper = new m0.a_2();
                        wrapper.b = -1L;
                        wrapper.e = -1L;
                        wrapper.a = heartRateReceiver;
                        sensor.E = wrapper;
                        sensor.r(202);
                        heartRateReceiver = sensor.E;
                    }
                    sensor.C = heartRateReceiver;
                    if (heartRateReceiver != null)
                        sensor.r(201);
                    else
                        sensor.t(201);

                    HeartRateReceiver rrIntervalReceiver = new HeartRateReceiver(this, deviceNumber);
                    // RR intervals are only subscribed from version 20208 on. Older services get a
                    // log line and D is left unset.
                    if (service.heartRateSensor.r < 20208) {
                        androidx.core.widget.c_2.m("s",
                                "subscribeCalculatedRrIntervalEvent requires ANT+ Plugins Service >20208, installed: "
                                + service.heartRateSensor.r);
                    } else {
                        service.heartRateSensor.D = rrIntervalReceiver;
                        service.heartRateSensor.r(207);
                    }

                    // The last argument tells the shared receiver which sensor it serves: 0 here,
                    // 1 for cadence.
                    service.heartRateSensor.z = new SensorEventReceiver(this, deviceNumber, 0);
                    service.heartRateSensor.r(204);
                    service.heartRateSensor.A = new EventListener();
                    service.heartRateSensor.r(205);
                    service.heartRateSensor.B = new EventListener();
                    service.heartRateSensor.r(206);
                }
                break;
            }

            case 2: {
                i0.g_2 channel = (i0.g_2)deviceSession;
                connectionStatus.toString();
                service.getClass();
                if (connectionStatus != connectionStatus1) {
                    service.powerSensor = null;
                    service.reportSensorStatus("ant_power", deviceInfo.a(), "connect_failed", connectionStatus.toString());
                } else {
                    service.powerSensor = channel;
                    String deviceName = channel.o.e;
                    int deviceNumber = channel.d();
                    Objects.toString(connectionInfo);
                    service.reportSensorStatus("ant_power", deviceNumber, "connected", connectionInfo.toString());
                    service.powerSensor.N = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.r(211);
                    service.powerSensor.O = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.r(212);
                    // The circumference is captured once, at connect time. Both the TrackProcessor
                    // and the WheelDataReceiver keep this value even if the service field is
                    // replaced later.
                    BigDecimal circumference = service.wheelCircumference;
                    TrackProcessor trackProcessor = new TrackProcessor();
                    trackProcessor.pager = this;
                    trackProcessor.buffer = circumference;
                    service.powerSensor.Q = trackProcessor;
                    service.powerSensor.r(214);
                    service.powerSensor.R = new WheelDataReceiver(this, circumference, deviceNumber);
                    service.powerSensor.r(215);
                    service.powerSensor.P = new EventListener();
                    service.powerSensor.r(213);
                    service.powerSensor.F = new CalibrationToaster(this, deviceNumber);
                    service.powerSensor.r(203);
                    service.powerSensor.G = new EventListener();
                    service.powerSensor.r(206);
                    service.powerSensor.E = new EventListener();
                    service.powerSensor.r(202);
                    service.powerSensor.H = new EventListener();
                    service.powerSensor.r(207);
                    service.powerSensor.I = new EventListener();
                    service.powerSensor.r(208);

                    CalibrationToaster calibrationToaster = new CalibrationToaster(this);
                    // r(209) is only called when neither K nor J is set yet, so a repeated connect
                    // does not call it again; J is still replaced each time.
                    if (service.powerSensor.K == null && service.powerSensor.J == null)
                        service.powerSensor.r(209);
                    service.powerSensor.J = calibrationToaster;

                    BookmarkDialog bookmarkDialog = new BookmarkDialog(this, deviceNumber);
                    // This follows the same once-only rule for code 210, keyed on M and L.
                    if (service.powerSensor.M == null && service.powerSensor.L == null)
                        service.powerSensor.r(210);
                    service.powerSensor.L = bookmarkDialog;

                    EventListener eventListener = new EventListener();
                    // This follows the same once-only rule for code 217, keyed on T and S.
                    if (service.powerSensor.T == null && service.powerSensor.S == null)
                        service.powerSensor.r(217);
                    service.powerSensor.S = eventListener;

                    service.powerSensor.D = new BookmarkDialog(this, deviceNumber);
                    service.powerSensor.r(102);
                    service.powerSensor.B = new EventListener();
                    service.powerSensor.r(100);
                    service.powerSensor.C = new EventListener();
                    service.powerSensor.r(101);
                }
                break;
            }

            default: {
                i0.a_2 cadenceSensor = (i0.a_2)deviceSession;
                connectionStatus.toString();
                service.getClass();
                if (connectionStatus != connectionStatus1) {
                    service.cadenceSensor = null;
                    service.reportSensorStatus("ant_cadence", deviceInfo.a(), "connect_failed", connectionStatus.toString());
                } else {
                    service.cadenceSensor = cadenceSensor;
                    String name = cadenceSensor.o.e;
                    int id = cadenceSensor.d();
                    Objects.toString(connectionInfo);
                    service.reportSensorStatus("ant_cadence", id, "connected", connectionInfo.toString());
                    i0.a_2 holder = service.cadenceSensor;
                    holder.E = new AssetWrapper(this, id);
                    holder.r(301);
                    i0.a_2 holder2 = service.cadenceSensor;
                    holder2.z = new SensorEventReceiver(this, id, 1);
                    holder2.r(204);
                }
                break;
            }
        }

    }

}
