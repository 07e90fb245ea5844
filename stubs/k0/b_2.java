// Stand-in for the ANT+ plugin library's DeviceState (R8 name k0.b_2), not served by any registry here: the members this app calls.
package k0;

public enum b_2 {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST
}
