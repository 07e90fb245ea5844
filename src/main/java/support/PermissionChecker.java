package support;

import android.content.Context;
import android.content.pm.PackageManager;

// What sTracksInit needs to ask for a permission of the app: its package manager and name.
public final class PermissionChecker {

    public PackageManager packageManager;
    public String packageName;

    public PermissionChecker(Context context) {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
    }
}
