/*
 * Carries one object in value, with the static volatile instance field for sharing an AppState
 * across threads.
 */
package app.util;

import androidx.core.widget.c_2;

public final class AppState extends c_2 {
    public static volatile AppState instance;

    public Object value = null;

    public AppState() {
        super(0);
    }
}
