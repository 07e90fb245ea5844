// Stand-in for the ANT+ plugin library's PccReleaseHandle state, not served by any registry here: the members this app calls.
package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Only holds state here, whereas the library's handle also offers close().
 */
public class PccReleaseHandle {
    public boolean isClosed;
    public boolean resultSent;
    public AntPluginPcc receivedDevice;
    public final Object stateLock = new Object();
    public AntPluginPcc.IPluginAccessResultReceiver resultReceiver;
}
