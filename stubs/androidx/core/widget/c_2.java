// Stand-in for androidx.core's R8-merged class c_2 (WindowInsetsCompat.BuilderImpl with a few merged static helpers), not served by any registry here: the members this app calls.
package androidx.core.widget;

import android.content.Context;
import android.graphics.Insets;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.WindowInsets;

import k.d0_2;

public class c_2 {
    // platform insets the builder starts from (BuilderImpl20.mPlatformInsets)
    public WindowInsets f;
    public i.b_2 systemWindowInsets;

    public c_2() {
    }

    public c_2(d0_2 insets) {
        f = insets.a();
    }

    // merged-class id constructor
    public c_2(int id) {
    }

    // setSystemWindowInsets
    public void l(i.b_2 insets) {
        systemWindowInsets = insets;
    }

    // build
    public d0_2 b() {
        WindowInsets.Builder builder = f != null ? new WindowInsets.Builder(f) : new WindowInsets.Builder();
        if (systemWindowInsets != null)
            builder.setSystemWindowInsets(Insets.of(systemWindowInsets.a, systemWindowInsets.b, systemWindowInsets.c, systemWindowInsets.d));
        return new d0_2(builder.build());
    }

    // HtmlCompat.fromHtml(s, FROM_HTML_MODE_LEGACY)
    public static Spanned f(String s) {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
    }

    // the ANT+ library's LogAnt warning
    public static void m(String tag, String msg) {
        Log.w(tag, msg);
    }

    // identity unknown (an R8-outlined call on the service context); nothing uses a result
    public static void h(Context context) {
    }
}
