package im.crisp.client.external;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * The chatbox. It opens on the website made current by {@link Crisp#configure}, and joins a
 * session for it when none is stored.
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        SessionStore sessionStore = SessionStore.getInstance(context);
        String websiteId = sessionStore.getWebsiteId();

        if (websiteId != null && sessionStore.getSessionJoined(websiteId) == null) {
            Crisp.NETWORK.execute(() -> joinSession(context, websiteId));
        }
    }

    /**
     * Joins a session of the website, stores it and sends the saved push token for it.
     *
     * @param context   App context.
     * @param websiteId Website ID.
     */
    private static void joinSession(Context context, String websiteId) {
        SessionStore sessionStore = SessionStore.getInstance(context);

        try {
            JSONObject answer = Crisp.post(context, "/website/" + websiteId + "/session", new JSONObject());
            SessionJoinedEvent sessionJoined = new SessionJoinedEvent(answer.getString("session_id"));

            sessionStore.setSessionJoined(websiteId, sessionJoined);
            Crisp.log(Logger.Level.INFO, "Crisp", "Session joined");

            String token = sessionStore.getPushToken();

            if (token != null) {
                Crisp.sendPushToken(context, websiteId, sessionJoined, token);
            }
        } catch (IOException | JSONException e) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Session join failed (cause: " + e.getMessage() + ")");
        }
    }
}
