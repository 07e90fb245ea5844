// Stand-in for the ANT+ plugin library's heart-rate receiver wrapper for plugin services below 20208 (R8 name m0.a_2), not served by any registry here: the members this app calls.
package m0;

import java.math.BigDecimal;

public class a_2 implements i0.q_2 {
    public i0.q_2 a;
    public long b;
    public long e;

    @Override
    public void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime) {
        b = heartBeatCount;
        if (a != null)
            a.onNewHeartRateData(estTimestamp, computedHeartRate, heartBeatCount, heartBeatEventTime);
    }
}
