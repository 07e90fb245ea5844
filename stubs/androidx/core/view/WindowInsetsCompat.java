// Stand-in for androidx.core's WindowInsetsCompat, not served by any registry here: the members this app calls.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class WindowInsetsCompat {

    public static class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public boolean isConsumed() {
            return insets == null || insets.isConsumed();
        }

        public Insets getSystemWindowInsets() {
            if (insets == null)
                return Insets.of(0, 0, 0, 0);
            return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }

    public static class BuilderImpl {
        // the platform insets the builder starts from
        public WindowInsets platformInsets;
        public Insets systemWindowInsets;

        public BuilderImpl() {
        }

        public BuilderImpl(WindowInsetsCompat insets) {
            platformInsets = insets.toWindowInsets();
        }

        public void setSystemWindowInsets(Insets insets) {
            systemWindowInsets = insets;
        }

        public WindowInsetsCompat build() {
            WindowInsets.Builder builder = platformInsets != null ? new WindowInsets.Builder(platformInsets) : new WindowInsets.Builder();
            if (systemWindowInsets != null)
                builder.setSystemWindowInsets(android.graphics.Insets.of(systemWindowInsets.left, systemWindowInsets.top, systemWindowInsets.right, systemWindowInsets.bottom));
            return new WindowInsetsCompat(builder.build());
        }
    }

    public static class BuilderImpl20 extends BuilderImpl {
        public static Field consumedField;
        public static boolean consumedFieldFetched;
        public static Constructor constructor;
        public static boolean constructorFetched;

        public BuilderImpl20() {
        }

        public BuilderImpl20(WindowInsetsCompat insets) {
            super(insets);
        }
    }

    public static class BuilderImpl29 extends BuilderImpl {
        public BuilderImpl29() {
        }

        public BuilderImpl29(WindowInsetsCompat insets) {
            super(insets);
        }
    }

    public static class BuilderImpl30 extends BuilderImpl29 {
        public BuilderImpl30() {
        }

        public BuilderImpl30(WindowInsetsCompat insets) {
            super(insets);
        }
    }

    public final Impl impl;

    public WindowInsetsCompat(WindowInsets insets) {
        impl = new Impl(insets);
    }

    public WindowInsets toWindowInsets() {
        return impl.insets;
    }

    /**
     * The view is ignored here; androidx.core uses a non-null attached view to add its root window
     * insets.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(insets);
    }
}
