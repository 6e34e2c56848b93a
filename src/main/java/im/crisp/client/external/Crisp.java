package im.crisp.client.external;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * Entry point of the SDK.
 */
public final class Crisp {

    /**
     * Manifest meta-data key of the chat service's base URL.
     */
    public static final String CHAT_SERVICE_URL_META_KEY = "im.crisp.client.chat_service_url";

    /**
     * Runs the chat service calls, in order, off the main thread.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private static Logger.Level logLevel = Logger.Level.INFO;

    private Crisp() {
    }

    /**
     * Writes a message to the Android log if the current log level allows its level.
     *
     * @param level   Message level.
     * @param tag     Log tag.
     * @param message Message.
     */
    public static void log(Logger.Level level, String tag, String message) {
        if (logLevel.isAtLeast(level)) {
            Log.println(level.priority, tag, message);
        }
    }

    /**
     * @return Current log level, INFO by default.
     */
    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    /**
     * @param level Finest level to log.
     */
    public static void setLogLevel(Logger.Level level) {
        logLevel = level;
    }

    /**
     * Makes the website current.
     *
     * @param context   App context.
     * @param websiteId Website ID.
     */
    public static void configure(Context context, String websiteId) {
        SessionStore.getInstance(context).setWebsiteId(websiteId);
    }

    /**
     * Sends the push token to the chat service for the current session, off the main thread.
     *
     * @param context App context.
     * @param token   Push token.
     */
    public static void sendPushToken(Context context, String token) {
        Context appContext = context.getApplicationContext();
        SessionStore sessionStore = SessionStore.getInstance(appContext);

        NETWORK.execute(() -> sendPushToken(
                appContext, sessionStore.getWebsiteId(), sessionStore.getCurrentSessionJoined(), token
        ));
    }

    /**
     * Sends the push token to the chat service for a session, on the calling thread.
     *
     * @param context   App context.
     * @param websiteId Session website ID.
     * @param session   Joined session, or null if none.
     * @param token     Push token.
     */
    static void sendPushToken(Context context, String websiteId, SessionJoinedEvent session, String token) {
        if (session == null) {
            log(Logger.Level.WARN, "Crisp", "No session joined, push token not sent");
            return;
        }

        try {
            post(context, "/website/" + websiteId + "/session/" + session.getSessionId() + "/push_token",
                    new JSONObject().put("token", token));
        } catch (IOException | JSONException e) {
            log(Logger.Level.WARN, "Crisp", "Push token not sent (cause: " + e.getMessage() + ")");
        }
    }

    /**
     * Posts JSON to the chat service, whose base URL the app's manifest meta-data gives.
     *
     * @param context App context.
     * @param path    Path below the base URL.
     * @param body    JSON body.
     * @return JSON answer.
     * @throws IOException If the service can't be reached or refuses the call.
     * @throws JSONException If the answer is not JSON.
     */
    static JSONObject post(Context context, String path, JSONObject body) throws IOException, JSONException {
        ApplicationInfo info;

        try {
            info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }

        String baseUrl = info.metaData != null ? info.metaData.getString(CHAT_SERVICE_URL_META_KEY) : null;

        if (baseUrl == null) {
            throw new IOException("No " + CHAT_SERVICE_URL_META_KEY + " meta-data");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + path);
            }

            try (InputStream in = connection.getInputStream();
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            }
        } finally {
            connection.disconnect();
        }
    }
}
