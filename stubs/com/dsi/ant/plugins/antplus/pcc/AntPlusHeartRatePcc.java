// Stand-in for the ANT+ plugin library's AntPlusHeartRatePcc, not served by any registry here: the members this app calls,
// plus heartRate()/rrInterval() to deliver the events a run feeds. A and B keep their short names: the app gives them
// receivers of events it does not use.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;

public class AntPlusHeartRatePcc extends AntPluginPcc {

    // signature trimmed to the values used
    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, BigDecimal calculatedRrInterval);
    }

    // the library's receiver wrapper for plugin services below 20208
    public static class LegacyHeartRateDataReceiver implements IHeartRateDataReceiver {
        public IHeartRateDataReceiver receiver;
        public long lastHeartBeatCount;
        public long lastEventTime;

        @Override
        public void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime) {
            lastHeartBeatCount = heartBeatCount;
            if (receiver != null)
                receiver.onNewHeartRateData(estTimestamp, computedHeartRate, heartBeatCount, heartBeatEventTime);
        }
    }

    /**
     * This value is fixed here, whereas the library reports the installed plugin service's
     * version.
     */
    public int reportedServiceVersion = 30000;
    public IHeartRateDataReceiver heartRateDataReceiver;
    public ICalculatedRrIntervalReceiver calculatedRrIntervalReceiver;
    public IHeartRateDataReceiver legacyHeartRateDataReceiver;
    public ICumulativeOperatingTimeReceiver cumulativeOperatingTimeReceiver;
    public Object A;
    public Object B;
    public long beatCount;

    /**
     * The beat count rises by one per call, even when nothing is delivered, and doubles as the
     * beat event time; the library takes both from the sensor.
     */
    public void heartRate(int bpm) {
        beatCount++;
        if (heartRateDataReceiver != null && delivers(201))
            heartRateDataReceiver.onNewHeartRateData(System.currentTimeMillis(), bpm, beatCount, new BigDecimal(beatCount));
    }

    public void rrInterval(BigDecimal ms) {
        if (calculatedRrIntervalReceiver != null && delivers(207))
            calculatedRrIntervalReceiver.onNewCalculatedRrInterval(System.currentTimeMillis(), ms);
    }
}
