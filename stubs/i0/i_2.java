// Stand-in for the ANT+ plugin library's AntPlusEnvironmentPcc (R8 name i0.i_2), not served by any registry here: the members this app calls,
// plus temperature() to deliver an event a run feeds.
package i0;

import java.math.BigDecimal;

public class i_2 extends l0.f_2 {

    public interface ITemperatureDataReceiver {
        void onNewTemperatureData(long estTimestamp, BigDecimal currentTemperature, long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    public ITemperatureDataReceiver E;

    public void temperature(BigDecimal celsius) {
        if (E != null && delivers(201))
            E.onNewTemperatureData(System.currentTimeMillis(), celsius, 0, celsius, celsius);
    }
}
