// Stand-in for androidx.core's ViewCompat (R8 name k.s_2), not served by any registry here: the members this app calls.
package k;

import java.lang.reflect.Field;

public class s_2 {
    public static Field a;
}
