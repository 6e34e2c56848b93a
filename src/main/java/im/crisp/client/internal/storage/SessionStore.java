package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * Stores the current website, the joined session of each website and the push token.
 */
public final class SessionStore {

    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY_PREFIX = "session_id_";
    private static final String PUSH_TOKEN_KEY = "push_token";

    private final SharedPreferences preferences;

    private SessionStore(Context context) {
        preferences = context.getSharedPreferences("crisp_sdk_session", Context.MODE_PRIVATE);
    }

    /**
     * @param context App context.
     * @return Store of the app.
     */
    public static SessionStore getInstance(Context context) {
        return new SessionStore(context);
    }

    /**
     * @return Current website ID, or null if none was configured.
     */
    public String getWebsiteId() {
        return preferences.getString(WEBSITE_ID_KEY, null);
    }

    /**
     * @param websiteId Website ID to make current.
     */
    public void setWebsiteId(String websiteId) {
        preferences.edit().putString(WEBSITE_ID_KEY, websiteId).apply();
    }

    /**
     * @param websiteId Website ID.
     * @return Joined session of the website, or null if none is stored.
     */
    public SessionJoinedEvent getSessionJoined(String websiteId) {
        String sessionId = preferences.getString(SESSION_ID_KEY_PREFIX + websiteId, null);

        return sessionId != null ? new SessionJoinedEvent(sessionId) : null;
    }

    /**
     * @param websiteId     Website ID.
     * @param sessionJoined Joined session of the website.
     */
    public void setSessionJoined(String websiteId, SessionJoinedEvent sessionJoined) {
        preferences.edit()
                .putString(SESSION_ID_KEY_PREFIX + websiteId, sessionJoined.getSessionId())
                .apply();
    }

    /**
     * @return Joined session of the current website, or null if none is stored.
     */
    public SessionJoinedEvent getCurrentSessionJoined() {
        String websiteId = getWebsiteId();

        return websiteId != null ? getSessionJoined(websiteId) : null;
    }

    /**
     * @return Saved push token, or null if none was saved.
     */
    public String getPushToken() {
        return preferences.getString(PUSH_TOKEN_KEY, null);
    }

    /**
     * Saves the push token.
     *
     * @param token Push token.
     * @return Whether the token is new or changed.
     */
    public boolean savePushToken(String token) {
        if (Objects.equals(token, getPushToken())) {
            return false;
        }

        preferences.edit().putString(PUSH_TOKEN_KEY, token).apply();

        return true;
    }
}
