// Stand-in for the ANT+ plugin library's PccReleaseHandle state (R8 name l0.n_2), not served by any registry here: the members this app calls.
package l0;

public class n_2 {
    // isClosed, resultSent, receivedDevice, stateLock, mResultReceiver
    public boolean a;
    public boolean b;
    public f_2 c;
    public final Object d = new Object();
    public e_2 e;
}
