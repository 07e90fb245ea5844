// Stand-in for androidx.core's OnApplyWindowInsetsListener, not served by any registry here: the members this app calls.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
