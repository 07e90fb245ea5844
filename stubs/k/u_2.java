// Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl20 (R8 name k.u_2), not served by any registry here: the members this app calls.
package k;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class u_2 extends androidx.core.widget.c_2 {
    public static Field h;
    public static boolean i;
    public static Constructor j;
    public static boolean k_3;

    public u_2() {
    }

    public u_2(d0_2 insets) {
        super(insets);
    }
}
