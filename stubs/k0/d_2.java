// Stand-in for the ANT+ plugin library's RequestAccessResult (R8 name k0.d_2), not served by any registry here: the members this app calls.
package k0;

public enum d_2 {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, SEARCH_TIMEOUT, DEVICE_ALREADY_IN_USE, OTHER_FAILURE
}
