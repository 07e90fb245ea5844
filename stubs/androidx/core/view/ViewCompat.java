// Stand-in for androidx.core's ViewCompat, not served by any registry here: the members this app calls.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public class ViewCompat {

    public static class Api20Impl {
        public static WindowInsets dispatchApplyWindowInsets(View view, WindowInsets insets) {
            return view.dispatchApplyWindowInsets(insets);
        }

        public static WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            return view.onApplyWindowInsets(insets);
        }
    }
}
