/*
 * An empty class with only a no-argument constructor; it holds no state and handles nothing
 * itself.
 */
package events;

/**
 * Receiver for the ANT+ events the app subscribes but does not use (manufacturer and serial,
 * version and model, crank cadence, torque effectiveness, pedal balance and smoothness, raw CTF,
 * crank parameters, manufacturer id, product information).
 */
public final class EventListener {

    public EventListener() {
    }
}
