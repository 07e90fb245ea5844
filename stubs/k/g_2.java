// Stand-in for androidx.core's OnApplyWindowInsetsListener (R8 name k.g_2), not served by any registry here: the members this app calls.
package k;

import android.view.View;

public interface g_2 {
    d0_2 c(View view, d0_2 insets);
}
