// Stand-in for the ANT+ plugin library's DeviceState, not served by any registry here: the members this app calls.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST
}
