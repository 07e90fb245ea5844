// Stand-in for the ANT+ plugin library's RequestAccessResult, not served by any registry here: the members this app calls.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Lacks some library results, such as DEPENDENCY_NOT_INSTALLED.
 */
public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, SEARCH_TIMEOUT, DEVICE_ALREADY_IN_USE, OTHER_FAILURE
}
