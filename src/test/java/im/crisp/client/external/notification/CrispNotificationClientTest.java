package im.crisp.client.external.notification;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("test-project")
                .setApiKey("AIzaSyTestTestTestTestTestTestTestTest0")
                .setGcmSenderId("1234567890")
                .build());
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        Crisp.configure(context, "website-1");
        SessionStore.getInstance(context).setSessionJoined("website-1", new SessionJoinedEvent("session-1"));
        SessionStore.getInstance(context).setSessionJoined("website-2", new SessionJoinedEvent("session-2"));
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
        Crisp.setLogLevel(Logger.Level.INFO);
    }

    /** A message as the chat service sends it through FCM. */
    public static RemoteMessage message(String websiteId, String sessionId, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", "crisp");
        data.put("title", "Operator");
        data.put("body", body);
        data.put("website_id", websiteId);
        data.put("session_id", sessionId);

        return new RemoteMessage.Builder("device").setData(data).build();
    }

    /** Gives the host app's manifest meta-data a value. */
    public static void putMetaData(Context context, String key, Object value) {
        android.content.pm.ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData != null ? info.metaData : new Bundle();

        if (value instanceof Integer) {
            metaData.putInt(key, (Integer) value);
        } else {
            metaData.putString(key, (String) value);
        }
        info.metaData = metaData;
    }

    private static Intent crispIntent(String websiteId, String sessionId) {
        return new Intent().putExtra("sender", "crisp")
                .putExtra("website_id", websiteId).putExtra("session_id", sessionId);
    }

    /** Whether the SDK logged a line that holds the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Crisp").stream().anyMatch(item -> item.msg.contains(text));
    }

    private StatusBarNotification[] posted() {
        return notificationManager.getActiveNotifications();
    }

    @Test
    public void isFirebaseConfiguredOnlyOnceTheHostInitialisedFirebase() {
        FirebaseApp.clearInstancesForTest();
        assertFalse(CrispNotificationClient.isFirebaseConfigured());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Crisp").get(0).type);

        setUp();
        assertTrue(CrispNotificationClient.isFirebaseConfigured());
    }

    @Test
    public void canPostNotificationsOnlyWhenPermissionIsGranted() {
        shadowOf(context).denyPermissions(POST_NOTIFICATIONS);
        assertFalse(CrispNotificationClient.canPostNotifications(context));

        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(CrispNotificationClient.canPostNotifications(context));
    }

    @Test
    public void requestTokenCallsBackOnceWithNullWhenTheTokenServiceIsOutOfReach() throws Exception {
        List<String> tokens = Collections.synchronizedList(new ArrayList<>());
        CrispNotificationClient.requestToken(tokens::add);

        for (long end = System.currentTimeMillis() + 60_000; tokens.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(null), tokens);
        assertTrue(logged("FCM registration token fetch failed (cause: "));
    }

    @Test
    public void onTokenCompleteGivesTheTokenOrNull() {
        List<String> tokens = new ArrayList<>();
        CrispNotificationClient.onTokenComplete(tokens::add, Tasks.forResult("token-1"));
        CrispNotificationClient.onTokenComplete(tokens::add, Tasks.forException(new IOException("offline")));
        CrispNotificationClient.onTokenComplete(tokens::add, Tasks.forResult(null));

        assertEquals(Arrays.asList("token-1", null, null), tokens);
        assertTrue(logged("FCM registration token fetch failed (cause: offline)"));
    }

    @Test
    public void initFcmCreatesTheWebsiteChannelOnce() {
        String channelId = "crisp_sdk_notification_channel_website-1";
        CrispNotificationClient.initFcm(context, "website-1", "Support");

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        assertEquals("Support", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // The stored version keeps a second call from creating it again.
        notificationManager.deleteNotificationChannel(channelId);
        CrispNotificationClient.initFcm(context, "website-1", "Support");
        assertNull(notificationManager.getNotificationChannel(channelId));
    }

    @Test
    public void handleNotificationPostsForAJoinedSession() {
        CrispNotificationClient.handleNotification(context, message("website-1", "session-1", "Hello"));

        StatusBarNotification status = posted()[0];
        Notification notification = status.getNotification();
        assertEquals("website-1", status.getTag());
        assertEquals("Operator", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.crisp_sdk_notification_icon, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.crisp_sdk_theme_default), notification.color);

        // Default back stack: the launch activity, then the chatbox with the extras.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(2, intents.length);
        assertEquals(Activity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), intents[1].getComponent().getClassName());
        assertTrue(CrispNotificationClient.isCurrentSession(context, intents[1]));

        CrispNotificationClient.handleNotification(context, message("website-1", "session-1", "Again"));
        assertEquals(1, posted().length);
        assertEquals("[\u2026]\nAgain",
                posted()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void handleNotificationDropsUnknownSessionsAndDeniedPermission() {
        CrispNotificationClient.handleNotification(context, message("website-1", "session-x", "Hello"));
        CrispNotificationClient.handleNotification(context, message("website-3", "session-3", "Hello"));
        assertEquals(0, posted().length);
        assertTrue(logged("Notification session not found"));

        shadowOf(context).denyPermissions(POST_NOTIFICATIONS);
        CrispNotificationClient.handleNotification(context, message("website-1", "session-1", "Hello"));
        assertEquals(0, posted().length);
    }

    @Test
    public void handleNotificationLogsSessionIdsOnlyAtDebugLevel() {
        CrispNotificationClient.handleNotification(context, message("website-1", "session-x", "Hello"));
        assertFalse(logged("session-x"));

        Crisp.setLogLevel(Logger.Level.DEBUG);
        CrispNotificationClient.handleNotification(context, message("website-1", "session-x", "Hello"));
        assertTrue(logged("session-x (website: website-1)"));
    }

    @Test
    public void handleNotificationPutsTheExtrasOnAGivenBackStack() {
        TaskStackBuilder backStack = TaskStackBuilder.create(context).addNextIntent(new Intent("host.OPEN"));
        CrispNotificationClient.handleNotification(
                context, message("website-2", "session-2", "Hello"), backStack, false);

        Intent[] intents = shadowOf(posted()[0].getNotification().contentIntent).getSavedIntents();
        assertEquals(1, intents.length);
        assertEquals("host.OPEN", intents[0].getAction());
        assertEquals("session-2", CrispNotificationClient.getSessionId(intents[0]));
        assertEquals("website-2", CrispNotificationClient.getWebsite(intents[0]));

        assertThrows(IllegalStateException.class, () -> CrispNotificationClient.handleNotification(
                context, message("website-1", "session-1", "Hello"), TaskStackBuilder.create(context), false));
    }

    @Test
    public void handleNotificationTakesIconAndColorFromTheHostManifest() {
        putMetaData(context, "com.google.firebase.messaging.default_notification_icon", android.R.drawable.star_on);
        putMetaData(context, "com.google.firebase.messaging.default_notification_color", android.R.color.holo_red_dark);
        CrispNotificationClient.handleNotification(context, message("website-1", "session-1", "Hello"));

        Notification notification = posted()[0].getNotification();
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(android.R.color.holo_red_dark), notification.color);
    }

    @Test
    public void senderChecksAcceptOnlyCrisp() {
        assertTrue(CrispNotificationClient.isCrispNotification(message("website-1", "session-1", "Hello")));
        assertFalse(CrispNotificationClient.isCrispNotification(new RemoteMessage.Builder("device").build()));
        assertTrue(CrispNotificationClient.isCrispIntent(crispIntent("website-1", "session-1")));
        assertFalse(CrispNotificationClient.isCrispIntent(new Intent().putExtra("sender", "other")));
        assertFalse(CrispNotificationClient.isCrispIntent(new Intent()));
    }

    @Test
    public void sessionChecksCompareWithCurrentAndStoredSessions() {
        Intent current = crispIntent("website-1", "session-1");
        assertTrue(CrispNotificationClient.isCurrentSession(context, current));
        assertTrue(CrispNotificationClient.isSessionExist(context, current));

        Intent otherWebsite = crispIntent("website-2", "session-2");
        assertFalse(CrispNotificationClient.isCurrentSession(context, otherWebsite));
        assertTrue(CrispNotificationClient.isSessionExist(context, otherWebsite));

        Intent unknown = crispIntent("website-1", "session-x");
        assertFalse(CrispNotificationClient.isCurrentSession(context, unknown));
        assertFalse(CrispNotificationClient.isSessionExist(context, unknown));
    }

    @Test
    public void openChatboxOpensKnownSessionsOnly() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(CrispNotificationClient.openChatbox(launcher, new Intent()));
        assertFalse(CrispNotificationClient.openChatbox(launcher, crispIntent("website-1", "session-x")));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        assertTrue(CrispNotificationClient.openChatbox(launcher, crispIntent("website-1", "session-1")));
        assertEquals(ChatActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        assertTrue(CrispNotificationClient.openChatbox(launcher, crispIntent("website-2", "session-2")));
        assertEquals("website-2", SessionStore.getInstance(context).getWebsiteId());
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }
}
