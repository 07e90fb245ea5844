// Stand-in for the ANT+ plugin library's AntPlusHeartRatePcc.IHeartRateDataReceiver (R8 name i0.q_2), not served by any registry here: the members this app calls (signature trimmed to the values used).
package i0;

import java.math.BigDecimal;

public interface q_2 {
    void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime);
}
