// Stand-in for the ANT+ plugin library's AntPlusBikeCadencePcc (R8 name i0.a_2), not served by any registry here: the members this app calls,
// plus cadence() to deliver an event a run feeds.
package i0;

import java.math.BigDecimal;

public class a_2 extends l0.f_2 {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, BigDecimal calculatedCadence);
    }

    public ICalculatedCadenceReceiver E;
    public ICumulativeOperatingTimeReceiver z;

    public void cadence(BigDecimal rpm) {
        if (E != null && delivers(301))
            E.onNewCalculatedCadence(System.currentTimeMillis(), rpm);
    }
}
