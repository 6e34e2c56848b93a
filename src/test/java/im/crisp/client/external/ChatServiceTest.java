package im.crisp.client.external;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static im.crisp.client.external.notification.CrispNotificationClientTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.external.notification.CrispNotificationClientTest;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;
import stubs.ChatService;

/** The SDK's calls to the chat service, against its replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ChatService service;

    @Before
    public void setUp() throws Exception {
        service = new ChatService(0);
        CrispNotificationClientTest.putMetaData(context, Crisp.CHAT_SERVICE_URL_META_KEY,
                "http://127.0.0.1:" + service.server.getAddress().getPort());
        Crisp.configure(context, "website-1");
    }

    @After
    public void tearDown() {
        service.server.stop(0);
    }

    /** Waits for the chat service calls made so far. */
    private static void awaitNetwork() throws Exception {
        Crisp.NETWORK.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendTokenToCrispSendsANewTokenOnceForTheCurrentSession() throws Exception {
        service.sessions.put("session-1", "website-1");
        SessionStore.getInstance(context).setSessionJoined("website-1", new SessionJoinedEvent("session-1"));

        CrispNotificationClient.sendTokenToCrisp(context, "token-1");
        awaitNetwork();
        CrispNotificationClient.sendTokenToCrisp(context, "token-1");
        awaitNetwork();

        assertEquals(Collections.singletonList("session-1 token-1"), service.tokens);
    }

    @Test
    public void sendTokenToCrispLogsWhenThereIsNoSessionOrTheServiceRefuses() throws Exception {
        CrispNotificationClient.sendTokenToCrisp(context, "token-1");
        awaitNetwork();
        assertTrue(logged("No session joined"));

        SessionStore.getInstance(context).setSessionJoined("website-1", new SessionJoinedEvent("session-x"));
        CrispNotificationClient.sendTokenToCrisp(context, "token-2");
        awaitNetwork();
        assertTrue(logged("HTTP 404"));
        assertTrue(service.tokens.isEmpty());
    }

    @Test
    public void chatActivityJoinsASessionAndSendsTheSavedToken() throws Exception {
        CrispNotificationClient.sendTokenToCrisp(context, "token-1");
        Robolectric.buildActivity(ChatActivity.class).setup();
        awaitNetwork();

        String sessionId = SessionStore.getInstance(context).getCurrentSessionJoined().getSessionId();
        assertEquals("website-1", service.sessions.get(sessionId));
        assertEquals(Collections.singletonList(sessionId + " token-1"), service.tokens);

        shadowOf(context).grantPermissions(POST_NOTIFICATIONS);
        CrispNotificationClient.handleNotification(context,
                CrispNotificationClientTest.message("website-1", sessionId, "Hello"));
        assertEquals(1, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }
}
