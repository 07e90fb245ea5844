// Stand-in for androidx.core's WindowInsetsCompat.Impl (R8 name k.c0_2), not served by any registry here: the members this app calls.
package k;

import android.view.WindowInsets;

public class c0_2 {
    public final WindowInsets insets;

    public c0_2(WindowInsets insets) {
        this.insets = insets;
    }

    // isConsumed
    public boolean h() {
        return insets == null || insets.isConsumed();
    }

    // getSystemWindowInsets
    public i.b_2 g() {
        if (insets == null)
            return i.b_2.a(0, 0, 0, 0);
        return i.b_2.a(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
