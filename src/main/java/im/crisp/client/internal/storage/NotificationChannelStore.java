package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the notification channel version of each website.
 */
public final class NotificationChannelStore {

    private final SharedPreferences preferences;

    private NotificationChannelStore(Context context) {
        preferences = context.getSharedPreferences("crisp_sdk_notification_channel", Context.MODE_PRIVATE);
    }

    /**
     * @param context App context.
     * @return Store of the app.
     */
    public static NotificationChannelStore getInstance(Context context) {
        return new NotificationChannelStore(context);
    }

    /**
     * @param websiteId Website ID.
     * @return Channel version of the website, 0 if none was created.
     */
    public int getChannelVersion(String websiteId) {
        return preferences.getInt(websiteId, 0);
    }

    /**
     * @param websiteId Website ID.
     * @param version   Channel version created for the website.
     */
    public void setChannelVersion(String websiteId, int version) {
        preferences.edit().putInt(websiteId, version).apply();
    }
}
