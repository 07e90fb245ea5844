package app.ble;

import java.util.HashMap;

/**
 * Characteristic UUIDs the sensor data is decoded from, in the full lowercase form that
 * UUID.toString gives, and their names.
 */
public final class BleConstants {
    public static final String BATTERY =     "00002a19-0000-1000-8000-00805f9b34fb";   // battery level
    public static final String HEART_RATE =  "00002a37-0000-1000-8000-00805f9b34fb";   // heart rate measurement
    public static final String POWER =       "00002a63-0000-1000-8000-00805f9b34fb";   // cycling power measurement
    public static final String CADENCE =     "00002a5b-0000-1000-8000-00805f9b34fb";   // csc measurement
    public static final String TEMPERATURE = "00002a1c-0000-1000-8000-00805f9b34fb";   // temperature measurement
    public static final String FIT =         "00002ad2-0000-1000-8000-00805f9b34fb";   // indoor bike data
    public static final String CONTROL =     "00002a66-0000-1000-8000-00805f9b34fb";   // cycling power control point

    public static final HashMap attributes = new HashMap();

    static {
        attributes.put(BATTERY, "Battery Level");
        attributes.put(HEART_RATE, "Heart Rate Measurement");
        attributes.put(POWER, "Cycling Power Measurement");
        attributes.put(CADENCE, "CSC Measurement");
        attributes.put(TEMPERATURE, "Temperature Measurement");
        attributes.put(FIT, "Indoor Bike Data");
        attributes.put(CONTROL, "Cycling Power Control Point");
    }
}
