// Stand-in for the ANT+ plugin library's AntPluginPcc.IPluginAccessResultReceiver (R8 name l0.e_2), not served by any registry here: the members this app calls.
package l0;

public interface e_2 {
    // onResultReceived(pcc, result, initialDeviceState)
    void a(f_2 pcc, k0.d_2 result, k0.b_2 initialState);
}
