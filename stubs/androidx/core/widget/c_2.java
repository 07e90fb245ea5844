// Stand-in for an androidx.core class that R8 merged and renamed c_2, not served by any registry here: the members this app
// calls whose library names are not known.
package androidx.core.widget;

import android.content.Context;

public class c_2 {

    // merged-class id constructor
    public c_2(int id) {
    }

    // an R8-outlined call on the service context; nothing uses a result
    public static void h(Context context) {
    }
}
