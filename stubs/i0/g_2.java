// Stand-in for the ANT+ plugin library's AntPlusBikePowerPcc (R8 name i0.g_2), not served by any registry here: the members this app calls,
// plus power()/cadence()/wheelSpeed()/calibration() to deliver the events a run feeds.
package i0;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc$CalibrationMessage;

import java.math.BigDecimal;

public class g_2 extends l0.f_2 {

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, BigDecimal calculatedTorque);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, int instantaneousCadence);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, AntPlusBikePowerPcc$CalibrationMessage calibrationMessage);
    }

    public interface IAutoZeroStatusReceiver {
        void onNewAutoZeroStatus(long estTimestamp, String autoZeroStatus);
    }

    // AntPlusCommonPcc.IBatteryStatusReceiver
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, long cumulativeOperatingTime, BigDecimal batteryVoltage, String batteryStatus);
    }

    // CalculatedWheelSpeedReceiver (km/h)
    public interface CalculatedWheelSpeedReceiver {
        void onNewCalculatedWheelSpeed(long estTimestamp, BigDecimal calculatedWheelSpeed);
    }

    // CalculatedWheelDistanceReceiver (m)
    public interface CalculatedWheelDistanceReceiver {
        void onNewCalculatedWheelDistance(long estTimestamp, BigDecimal calculatedWheelDistance);
    }

    public Object B;
    public Object C;
    public IBatteryStatusReceiver D;
    public Object E;
    public IInstantaneousCadenceReceiver F;
    public Object G;
    public Object H;
    public Object I;
    public ICalibrationMessageReceiver J;
    public ICalibrationMessageReceiver K;
    public IAutoZeroStatusReceiver L;
    public IAutoZeroStatusReceiver M;
    public ICalculatedPowerReceiver N;
    public ICalculatedTorqueReceiver O;
    public Object P;
    public CalculatedWheelSpeedReceiver Q;
    public CalculatedWheelDistanceReceiver R;
    public Object S;
    public Object T;

    public void power(BigDecimal watts) {
        if (N != null && delivers(211))
            N.onNewCalculatedPower(System.currentTimeMillis(), watts);
    }

    public void cadence(int rpm) {
        if (F != null && delivers(203))
            F.onNewInstantaneousCadence(System.currentTimeMillis(), rpm);
    }

    public void wheelSpeed(BigDecimal kmh) {
        if (Q != null && delivers(214))
            Q.onNewCalculatedWheelSpeed(System.currentTimeMillis(), kmh);
    }

    public void calibration(AntPlusBikePowerPcc$CalibrationMessage message) {
        if (J != null && delivers(209))
            J.onNewCalibrationMessage(System.currentTimeMillis(), message);
    }
}
