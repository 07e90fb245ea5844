// Stand-in for the ANT+ plugin library's AntPlusBikeCadencePcc, not served by any registry here: the members this app calls,
// plus cadence() to deliver an event a run feeds.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, BigDecimal calculatedCadence);
    }

    public ICalculatedCadenceReceiver calculatedCadenceReceiver;
    public ICumulativeOperatingTimeReceiver cumulativeOperatingTimeReceiver;

    /**
     * The rpm given reaches the receiver unchanged, whereas the library computes calculated
     * cadence from the sensor's revolution counts.
     */
    public void cadence(BigDecimal rpm) {
        if (calculatedCadenceReceiver != null && delivers(301))
            calculatedCadenceReceiver.onNewCalculatedCadence(System.currentTimeMillis(), rpm);
    }
}
