// Stand-in for androidx.core's ViewCompat.Api20Impl (R8 name k.j), not served by any registry here: the members this app calls.
package k;

import android.view.View;
import android.view.WindowInsets;

public class j {
    // dispatchApplyWindowInsets
    public static WindowInsets a(View view, WindowInsets insets) {
        return view.dispatchApplyWindowInsets(insets);
    }

    // onApplyWindowInsets
    public static WindowInsets b(View view, WindowInsets insets) {
        return view.onApplyWindowInsets(insets);
    }
}
