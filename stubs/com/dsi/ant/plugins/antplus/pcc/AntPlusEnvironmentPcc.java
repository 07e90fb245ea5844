// Stand-in for the ANT+ plugin library's AntPlusEnvironmentPcc, not served by any registry here: the members this app calls,
// plus temperature() to deliver an event a run feeds.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;

public class AntPlusEnvironmentPcc extends AntPluginPcc {

    public interface ITemperatureDataReceiver {
        void onNewTemperatureData(long estTimestamp, BigDecimal currentTemperature, long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    public ITemperatureDataReceiver temperatureDataReceiver;

    public void temperature(BigDecimal celsius) {
        // The event count is fixed at 0 and both 24-hour extremes copy the current value, unlike
        // real sensor data.
        if (temperatureDataReceiver != null && delivers(201))
            temperatureDataReceiver.onNewTemperatureData(System.currentTimeMillis(), celsius, 0, celsius, celsius);
    }
}
