package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks runtime permissions.
 */
public final class PermissionChecker {

    private static final PermissionChecker INSTANCE = new PermissionChecker();

    private PermissionChecker() {
    }

    public static PermissionChecker getInstance() {
        return INSTANCE;
    }

    /**
     * @param context    App context.
     * @param permission Permission name.
     * @return Whether the permission is granted.
     */
    public boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
