// Stand-in for androidx.core's WindowInsetsCompat (R8 name k.d0_2), not served by any registry here: the members this app calls.
package k;

import android.view.View;
import android.view.WindowInsets;

public class d0_2 {
    // mImpl
    public final c0_2 a;

    public d0_2(WindowInsets insets) {
        a = new c0_2(insets);
    }

    // toWindowInsets
    public WindowInsets a() {
        return a.insets;
    }

    // toWindowInsetsCompat(insets, view)
    public static d0_2 b(WindowInsets insets, View view) {
        return new d0_2(insets);
    }
}
