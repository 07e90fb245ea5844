/*
 * All three fields are plain Objects, so each job casts sink, address and output to what it
 * expects. Only output can be set after construction.
 */
package ble;

/**
 * Holder handed to the BLE jobs: sink is the SensorConnection, address the device to connect;
 * as the console's holder, output is the LogSink the log lines go to.
 */
public final class ServiceHolder {
    public final Object sink;
    public final Object address;
    public Object output;

    public ServiceHolder(Object sink, Object address) {
        this.sink = sink;
        this.address = address;
    }
}
