// Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl30 (R8 name k.w_2), not served by any registry here: the members this app calls.
package k;

public class w_2 extends v_2 {
    public w_2() {
    }

    public w_2(d0_2 insets) {
        super(insets);
    }
}
