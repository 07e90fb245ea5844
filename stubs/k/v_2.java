// Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl29 (R8 name k.v_2), not served by any registry here: the members this app calls.
package k;

public class v_2 extends androidx.core.widget.c_2 {
    public v_2() {
    }

    public v_2(d0_2 insets) {
        super(insets);
    }
}
