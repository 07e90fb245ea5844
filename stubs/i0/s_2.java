// Stand-in for the ANT+ plugin library's AntPlusHeartRatePcc (R8 name i0.s_2), not served by any registry here: the members this app calls,
// plus heartRate()/rrInterval() to deliver the events a run feeds.
package i0;

import java.math.BigDecimal;

public class s_2 extends l0.f_2 {

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, BigDecimal calculatedRrInterval);
    }

    // plugin service version
    public int r = 30000;
    public q_2 C;
    public ICalculatedRrIntervalReceiver D;
    public q_2 E;
    public ICumulativeOperatingTimeReceiver z;
    public Object A;
    public Object B;
    public long beatCount;

    public void heartRate(int bpm) {
        beatCount++;
        if (C != null && delivers(201))
            C.onNewHeartRateData(System.currentTimeMillis(), bpm, beatCount, new BigDecimal(beatCount));
    }

    public void rrInterval(BigDecimal ms) {
        if (D != null && delivers(207))
            D.onNewCalculatedRrInterval(System.currentTimeMillis(), ms);
    }
}
