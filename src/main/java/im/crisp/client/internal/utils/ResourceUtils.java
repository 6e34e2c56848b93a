package im.crisp.client.internal.utils;

import android.content.Context;

/**
 * Resource lookups.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @param context App context.
     * @param name    Raw resource name.
     * @return Identifier of the raw resource, 0 if there is none.
     */
    public static int getResourceIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
