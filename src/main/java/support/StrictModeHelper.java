package support;

import android.os.StrictMode;

import java.util.concurrent.Executor;

// API 28 penaltyListener, kept apart so older versions never load it.
public final class StrictModeHelper {

    public static void setPenaltyListener(StrictMode.VmPolicy.Builder builder, Executor executor, StrictModeHandler handler) {
        builder.penaltyListener(executor, handler);
    }
}
