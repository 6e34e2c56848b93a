package im.crisp.client.external.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.NotificationChannelStore;
import im.crisp.client.internal.storage.SessionStore;
import im.crisp.client.internal.theme.ColorResolver;
import im.crisp.client.internal.utils.PermissionChecker;
import im.crisp.client.internal.utils.ResourceUtils;

import java.util.Map;
import java.util.Objects;

/**
 * Contains helpers for easy Crisp SDK integration with FCM.
 */
public final class CrispNotificationClient {

    /**
     * Callback for token processing end.
     */
    public interface TokenCallback {

        /**
         * Called with non-null value if token available, null if failed.
         *
         * @param token Current instance FCM registration token.
         */
        void onToken(final String token);
    }

    public enum PermissionState {
        NONE, ASKED, REPLIED
    }

    /**
     * This is the current channel version. Websites with a stored version below it get their
     * channel created.
     */
    private static final int CHANNEL_VERSION = 1;

    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String SENDER_KEY = "sender";
    private static final String CRISP_SENDER = "crisp";
    private static final String ICON_META_KEY =
            "com.google.firebase.messaging.default_notification_icon";
    private static final String COLOR_META_KEY =
            "com.google.firebase.messaging.default_notification_color";

    /**
     * Check whether Firebase is configured.
     *
     * @return Whether Firebase is configured.
     */
    public static boolean isFirebaseConfigured() {
        // Only IllegalStateException is caught here. Any other exception from Firebase reaches the
        // caller.
        try {
            // Will throw an exception if app was not init
            FirebaseApp.getInstance();

            return true;
        } catch (IllegalStateException e) {
            Crisp.log(Logger.Level.WARN, "Crisp",
                    "Firebase is not configured, notifications are disabled."
            );

            return false;
        }
    }

    /**
     * Check whether notification permission was granted or whether permission checks do not apply
     * on the OS version.
     *
     * @param context Client application context
     * @return Whether notification permission was granted or permission checks do not apply in the OS version.
     */
    public static boolean canPostNotifications(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                PermissionChecker.getInstance()
                        .hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Retrieves the current instance FCM registration token.
     * Callback will always be called, with null value if token cannot be retrieved.
     *
     * @param callback Callback when token fetch is complete whether successful or not.
     * @see FirebaseMessaging#getToken()
     */
    public static void requestToken(final TokenCallback callback) {
        // Without an executor, the Tasks API runs the completion listener on the main thread.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(
                        task -> handleTokenTask(callback, task)
                );
    }

    /**
     * Sends token to Crisp.
     *
     * @param context App context.
     * @param token   New instance token.
     */
    public static void sendTokenToCrisp(final Context context, final String token) {
        // The token is saved first. Crisp receives it only when the store reports the save as
        // accepted.
        if (SessionStore.getInstance(context).savePushToken(token)) {
            Crisp.sendPushToken(context, token);
        }
    }

    /**
     * Initialize Firebase Cloud Messaging in Crisp SDK.
     *
     * @param context   App context.
     * @param websiteId Current website ID.
     * @param resourceName Channel name
     */
    public static void initFcm(
            final Context context, final String websiteId,
            final String resourceName
    ) {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");

        // Enable auto-init
        FirebaseMessaging.getInstance()
                .setAutoInitEnabled(true);

        // Create notification channel
        createNotificationChannel(context, websiteId, resourceName);
    }

    /**
     * Handles a notification received from FCM.
     *
     * @param context       App context.
     * @param remoteMessage Received message from FCM.
     */
    public static void handleNotification(Context context, RemoteMessage remoteMessage) {
        // This defaults to the SDK back stack and adds the chatbox on top.
        handleNotification(context, remoteMessage, true);
    }

    /**
     * Handles a notification received from FCM.
     *
     * @param context            App context.
     * @param remoteMessage      Received message from FCM.
     * @param clearChatHistory   Whether to add the chatbox on top of the back stack.
     */
    public static void handleNotification(Context context, RemoteMessage remoteMessage, boolean clearChatHistory) {
        // A null back stack selects the default, which opens the launch activity.
        handleNotification(
                context, remoteMessage, null, clearChatHistory
        );
    }

    /**
     * Handles a notification received from FCM.
     *
     * @param context       App context.
     * @param remoteMessage Received message from FCM.
     * @param backStack     Back stack to be used on notification open, or null
     *                      to use SDK default
     */
    public static void handleNotification(
            Context context,
            RemoteMessage remoteMessage,
            TaskStackBuilder backStack
    ) {
        handleNotification(context, remoteMessage, backStack, true);
    }

    /**
     * Handles a notification received from FCM.
     *
     * @param context            App context.
     * @param remoteMessage      Received message from FCM.
     * @param backStack          Back stack to be used on notification open, or null
     *                           to use SDK default
     * @param clearChatHistory   Whether to add the chatbox on top of the back stack.
     */
    public static void handleNotification(
            Context context,
            RemoteMessage remoteMessage,
            TaskStackBuilder backStack,
            boolean clearChatHistory
    ) {
        // Init notification manager
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Both checks run before the message data is read, so nothing is parsed or logged when
        // posting is blocked.
        if (!notificationManager.areNotificationsEnabled() ||
                !canPostNotifications(context)) {
            Crisp.log(Logger.Level.WARN, "Crisp",
                    "Notifications are disabled or permission is denied"
            );
            return;
        }

        // Unpack message content
        Map<String, String> messageData = remoteMessage.getData();
        String title = messageData.get(TITLE_KEY);
        String body = messageData.get(BODY_KEY);
        String websiteId = messageData.get(WEBSITE_ID_KEY);
        String sessionId = messageData.get(SESSION_ID_KEY);
        // The sent time is in milliseconds since the epoch and becomes the notification's shown
        // time. It is not the time the message arrived.
        long messageTimestamp = remoteMessage.getSentTime();
        // Is notification session known for its website
        boolean sessionKnown = sessionExists(context, websiteId, sessionId);
        // The message is dropped when its website is missing or its session id differs from the
        // session stored for that website. Only sessions this device has joined produce
        // notifications.
        if (!sessionKnown) {
            // Session and website ids appear in the log only at DEBUG level or finer.
            Crisp.log(Logger.Level.WARN, "Crisp",
                    "Notification session " +
                            (Crisp.getLogLevel()
                                    .isAtLeast(Logger.Level.DEBUG) ?
                                    sessionId + " (website: " + websiteId + ") " : ""
                            ) +
                            "not found, ignoring..."
            );
            return;
        }

        // Setup notification channel
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
        // Prepare notification data
        int icon = getNotificationIcon(context);
        int color = getNotificationColor(context, websiteId);
        // When a notification tagged with this website is already shown, the body gets a "[…]"
        // line in front. For example, "Hello" becomes "[…]\nHello". The tag checked is the same
        // websiteId passed when posting below.
        String messageText = (hasActiveNotification(context, websiteId) ? "[\u2026]\n" : "") + body;
        // Prepare notification builder
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(messageText);
        builder.setWhen(messageTimestamp);
        // Show timestamp
        builder.setShowWhen(true);
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        builder.setAutoCancel(true);
        // Message category
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setContentIntent(createPendingIntent(context, backStack, clearChatHistory, websiteId, sessionId));
        builder.setColor(color);
        // Lights: color, on and off durations
        builder.setLights(color, 500, 2000);
        // Priority and visibility
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setSound(getReceiveSoundUri(context));
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_ALL;
        // OR keeps the flags already set on the notification, such as FLAG_AUTO_CANCEL above, and
        // adds lights.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Show notification
        notificationManager.notify(websiteId, 0, notification);
    }

    /**
     * Forwards a finished token fetch task to its callback.
     *
     * @param callback Registered callback for handle completion.
     * @param task     Task for token fetch.
     */
    public static void onTokenComplete(final TokenCallback callback, Task<String> task) {
        handleTokenTask(callback, task);
    }

    /**
     * Check if intent contains Crisp notification data meant to be processed.
     *
     * @param intent Intent which started the activity.
     * @return Whether the intent contains Crisp notification data.
     */
    public static boolean isCrispIntent(Intent intent) {
        // The constant is on the left, so an intent without a sender extra gives false and not an
        // exception.
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    /**
     * Check if a message received from FCM was sent by Crisp.
     *
     * @param remoteMessage Received message from FCM.
     * @return Whether the message was sent by Crisp.
     */
    public static boolean isCrispNotification(RemoteMessage remoteMessage) {
        // Messages without a sender field return false.
        return CRISP_SENDER.equals(remoteMessage.getData().get(SENDER_KEY));
    }

    /**
     * Check if intent belongs to the current session.
     *
     * @param context App context.
     * @param intent  Intent which started the activity.
     * @return Whether the intent session is current.
     */
    public static boolean isCurrentSession(final Context context, Intent intent) {
        String websiteId = getWebsite(intent);
        String sessionId = getSessionId(intent);

        return matchesSession(context, websiteId, sessionId);
    }

    /**
     * Check if intent belongs to the last known session of its website.
     *
     * @param context App context.
     * @param intent  Intent which started the activity.
     * @return Whether notification session is known (stored).
     */
    public static boolean isSessionExist(final Context context, Intent intent) {
        String websiteId = getWebsite(intent);
        String sessionId = getSessionId(intent);

        return sessionExists(context, websiteId, sessionId);
    }

    /**
     * Get website ID from Crisp intent.
     *
     * @param intent Intent which started the activity.
     * @return Notification website ID.
     */
    public static String getWebsite(Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * Get session ID from Crisp intent.
     *
     * @param intent Intent which started the activity.
     * @return Notification session ID.
     */
    public static String getSessionId(Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    // <editor-fold desc="Intent helpers">

    /**
     * Open chatbox from notification intent, if its session is known.
     *
     * @param context App context.
     * @param intent  Intent which started the activity.
     * @return Whether the chatbox was opened.
     */
    public static boolean openChatbox(final Context context, Intent intent) {
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp",
                    "Intent is not a Crisp one, abort chatbox opening..."
            );
            return false;
        }

        boolean verbose = Crisp.getLogLevel()
                .isAtLeast(Logger.Level.DEBUG);

        String websiteId = getWebsite(intent);
        String sessionId = getSessionId(intent);

        String sessionLabel =
                (websiteId != null && sessionId != null) ?
                        (sessionId + " (website: " + websiteId + ") ") : null;

        // The order matters. The current session opens without reconfiguring, and only a stored
        // session of another website triggers a website switch.
        if (matchesSession(context, websiteId, sessionId)) {
            // Same session and website

            Crisp.log(Logger.Level.INFO, "Crisp",
                    "Session " + (verbose ?
                            sessionLabel
                            : ""
                    ) +
                            "is current, opening chatbox..."
            );

            context.startActivity(
                    new Intent(context, ChatActivity.class)
            );

            return true;
        }

        if (sessionExists(context, websiteId, sessionId)) {
            // Known session of another website

            Crisp.log(Logger.Level.INFO, "Crisp",
                    "Session " + (verbose ?
                            sessionLabel
                            : ""
                    ) +
                            "exists, switching website and opening chatbox..."
            );

            // Configure must run before the activity starts, so the chatbox opens on the
            // notification's website and not the previous one.
            Crisp.configure(context, websiteId);

            context.startActivity(
                    new Intent(context, ChatActivity.class)
            );

            return true;
        }

        Crisp.log(Logger.Level.WARN, "Crisp",
                "Session " + (verbose ?
                        sessionLabel
                        : ""
                ) +
                        "not found, abort chatbox opening..."
        );

        return false;
    }

    /**
     * Return whether the current website session matches intent.
     *
     * @param context   App context.
     * @param websiteId Notification website ID.
     * @param sessionId Notification session ID.
     * @return Whether current website session matches intent.
     */
    private static boolean matchesSession(
            final Context context,
            final String websiteId,
            final String sessionId
    ) {
        SessionStore sessionStore =
                SessionStore.getInstance(context);
        String currentWebsiteId =
                sessionStore.getWebsiteId();
        SessionJoinedEvent currentSession =
                sessionStore.getCurrentSessionJoined();
        String currentSessionId = null;

        if (currentSession != null) {
            currentSessionId = currentSession.getSessionId();
        }

        // Both ids must match. With no current session, currentSessionId stays null, so only a
        // null sessionId can match it.
        return Objects.equals(websiteId, currentWebsiteId) &&
                Objects.equals(sessionId, currentSessionId);
    }

    /**
     * Check if a website session exists.
     *
     * @param context   App context.
     * @param websiteId Notification website ID.
     * @param sessionId Notification session ID.
     * @return Whether website session is known (stored).
     */
    private static boolean sessionExists(
            final Context context,
            final String websiteId,
            final String sessionId
    ) {
        // A null website never counts as a known session, whatever the session id is.
        if (websiteId == null) {
            return false;
        }

        SessionJoinedEvent sessionJoined =
                SessionStore.getInstance(context)
                        .getSessionJoined(websiteId);
        String targetSessionId = null;

        if (sessionJoined != null) {
            targetSessionId = sessionJoined.getSessionId();
        }

        // A null session id matches a website with no stored session, because both sides are null.
        return Objects.equals(sessionId, targetSessionId);
    }

    /**
     * Create a pending intent from notification data for builder.
     *
     * @param context            App context.
     * @param backStack          Notification back stack.
     * @param clearChatHistory   Whether to add the chatbox on top of the back stack.
     * @param websiteId          Notification website ID.
     * @param sessionId          Notification session ID.
     * @return Created pending intent.
     */
    private static PendingIntent createPendingIntent(
            Context context,
            TaskStackBuilder backStack,
            boolean clearChatHistory,
            String websiteId,
            String sessionId
    ) {
        // If custom back stack is null, use the default one
        if (backStack == null) {
            backStack = buildBackStack(context);
        }

        // Attempt to add Crisp intent
        if (backStack != null) {
            // With true, the chat intent goes on top and opens the chatbox directly. With false,
            // the Crisp extras are put on the last back stack intent, so the host activity must
            // detect them with isCrispIntent and call openChatbox itself.
            if (clearChatHistory) {
                // Add chatbox on top
                backStack.addNextIntent(
                        createChatIntent(context, websiteId, sessionId)
                );
            } else if (backStack.getIntentCount() > 0) {
                // Try an overlap
                Intent lastIntent =
                        backStack.editIntentAt(backStack.getIntentCount() - 1);

                // Overlap if last intent exists
                if (lastIntent != null) {
                    putCrispExtras(lastIntent, websiteId, sessionId);
                }
            }
        }

        // Create pending intent from back stack
        if (backStack != null) {
            // getPendingIntent throws IllegalStateException for an empty back stack.
            // This is reached when a custom back stack is empty and clearChatHistory is false,
            // because nothing was added above. The default back stack always holds the launch
            // intent.
            // It copies the first intent, so the list entry is left unchanged, and it becomes the
            // task root. A notification tap starts outside any activity, so it needs NEW_TASK.
            // CLEAR_TASK replaces any running task of the app with this back stack, and
            // TASK_ON_HOME makes Back from the root return to the home screen.
            // Every notification uses request code 0, so FLAG_UPDATE_CURRENT replaces the extras
            // of the existing pending intent with the newest website and session. Android 12 and
            // later require an explicit mutability flag, and FLAG_IMMUTABLE meets that rule.
            return backStack.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        return null;
    }

    /**
     * Create an intent targeting Crisp chatbox.
     *
     * @param context            App context.
     * @param websiteId          Notification website ID.
     * @param sessionId          Notification session ID.
     * @return Created intent.
     */
    private static Intent createChatIntent(
            Context context, String websiteId, String sessionId
    ) {
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putCrispExtras(chatIntent, websiteId, sessionId);

        return chatIntent;
    }

    /**
     * Get default back stack, which opens main activity.
     *
     * @param context App context.
     * @return Back stack with only the main launched activity, or null if there is none.
     */
    private static TaskStackBuilder buildBackStack(Context context) {
        TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // Create a launch intent
        Intent launchIntent =
                context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());

        if (launchIntent == null) {
            return null;
        }

        backStack.addNextIntent(launchIntent);

        return backStack;
    }

    // </editor-fold desc="Intent helpers">

    // <editor-fold desc="Helpers">

    /**
     * Creates Crisp SDK notification channel for the website, unless already created.
     *
     * @param context   App context.
     * @param websiteId Current process website.
     * @param androidResourcesName Channel name
     */
    private static void createNotificationChannel(
            Context context, String websiteId, String androidResourcesName
    ) {
        // Some devices may run old Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannelStore channelStore =
                NotificationChannelStore.getInstance(context);
        int existingVersion = channelStore.getChannelVersion(websiteId);

        // Proceed only if channel for CURRENT website is not set
        if (existingVersion < CHANNEL_VERSION) {
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(context);

            // Craft an ID based on website
            String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
            // Craft a name based on resources name
            String channelName = context.getString(R.string.crisp_sdk_notification_channel_name,
                    androidResourcesName);
            // Create and configure the channel
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            // Sound
            Uri soundUri = getReceiveSoundUri(context);
            // User attributes for notification sound
            AudioAttributes soundAttributes =
                    new AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
            // The sound is fixed when the channel is created. On Android 8 and later, the channel
            // sound overrides the one set on the builder.
            notificationChannel.setSound(soundUri, soundAttributes);

            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Notification light
            notificationChannel.setLightColor(
                    getNotificationColor(context, websiteId));

            // Create channel if system API allows it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Crisp.log(Logger.Level.INFO, "Crisp",
                    "Notification channel created for website" +
                            (Crisp.getLogLevel()
                                    .isAtLeast(Logger.Level.DEBUG) ?
                                    (" " + websiteId) : ""
                            )
            );

            // Remember that the channel was created for this website
            channelStore.setChannelVersion(websiteId, CHANNEL_VERSION);
        }
    }

    /**
     * Handle result of {@code FirebaseMessaging#getToken()} task completion.
     *
     * @param callback Registered callback for handle completion.
     * @param task     Task for token fetch.
     * @see FirebaseMessaging#getToken()
     */
    private static void handleTokenTask(TokenCallback callback, Task<String> task) {
        String token = null;

        // A successful task with a null result is treated as a failure. Either way the callback
        // runs exactly once.
        if (task.isSuccessful()) {
            token = task.getResult();

            if (token != null) {
                boolean verbose = Crisp.getLogLevel()
                        .isAtLeast(Logger.Level.DEBUG);

                Crisp.log(Logger.Level.INFO, "Crisp",
                        "FCM registration token fetched" +
                                (verbose ? (" " + token) : "")
                );

                callback.onToken(token);

                return;
            }
        }

        Exception error = task.getException();
        String errorMessage = error != null ? error.getLocalizedMessage() : null;

        Crisp.log(Logger.Level.WARN, "Crisp",
                "FCM registration token fetch failed" +
                        (errorMessage != null ?
                                (" (cause: " + errorMessage + ")")
                                : ""
                        )
        );

        // The token is always null here, which tells the callback that the fetch failed.
        callback.onToken(token);
    }

    /**
     * Check whether a notification of the website is currently shown.
     *
     * @param context     App context.
     * @param websiteId   Notification website ID.
     * @return Whether notification is active.
     */
    private static boolean hasActiveNotification(Context context, String websiteId) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Find matching notifications (by website)
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            // websiteId must be non-null here. handleNotification calls this only after
            // sessionExists, which rejects a null website.
            if (websiteId.equals(notification.getTag())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get notification icon resource ID from app meta data.
     *
     * @param context App context.
     * @return default icon resource identifier, or SDK identifier if not present.
     */
    private static int getNotificationIcon(Context context) {
        Bundle metaData = getMetaData(context);

        if (metaData != null) {
            // The metadata value is a drawable resource id. A missing key falls back to the SDK
            // icon.
            return metaData.getInt(
                    ICON_META_KEY,
                    R.drawable.crisp_sdk_notification_icon
            );
        } else {
            return R.drawable.crisp_sdk_notification_icon;
        }
    }

    /**
     * Get notification color from manifest data, or from website theme color.
     *
     * @param context     App context.
     * @param websiteId   Notification website ID.
     * @return notification color value.
     */
    private static int getNotificationColor(Context context, String websiteId) {
        int color = 0;

        Bundle metaData = getMetaData(context);

        if (metaData != null) {
            color = metaData.getInt(COLOR_META_KEY, color);
        }

        // The metadata value is a color resource id, resolved here. 0 means the key is absent or
        // there is no metadata, and then the website theme color is used.
        if (color != 0) {
            return context.getResources()
                    .getColor(color);
        } else {
            return ColorResolver.Theme.getThemeColor(context, websiteId)
                    .getRegular(context, websiteId);
        }
    }

    /**
     * Get notification receive sound URI.
     *
     * @param context Client application context
     * @return URI to receive sound.
     */
    private static Uri getReceiveSoundUri(Context context) {
        // The application context's package is used so the URI points to the app's own resources.
        String packageName = context.getApplicationContext().getPackageName();
        int resourceIdentifier = ResourceUtils.getResourceIdentifier(context, "crisp_chat_message_receive");

        return Uri.parse("android.resource://" + packageName + "/" + resourceIdentifier);
    }

    /**
     * Get manifest metadata, which contains custom icon and color for notification if present.
     *
     * @param context App context.
     * @return Application data, if available.
     */
    private static Bundle getMetaData(Context context) {
        Bundle metaData = null;

        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA
                    );
            // metaData is null when the manifest declares no meta-data. Callers then use the SDK
            // defaults.
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No metadata available
        }

        return metaData;
    }

    /**
     * Set required Crisp notification intent extras.
     *
     * @param intent    Intent to append extras to.
     * @param websiteId Notification website ID.
     * @param sessionId Notification session ID.
     */
    private static void putCrispExtras(Intent intent, String websiteId, String sessionId) {
        // These three extras are what isCrispIntent, getWebsite and getSessionId read back when
        // the notification is opened.
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    // </editor-fold desc="Helpers">
}
