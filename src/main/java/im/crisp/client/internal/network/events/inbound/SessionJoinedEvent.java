package im.crisp.client.internal.network.events.inbound;

/**
 * A session joined on the chat service.
 */
public final class SessionJoinedEvent {

    private final String sessionId;

    public SessionJoinedEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return Joined session ID.
     */
    public String getSessionId() {
        return sessionId;
    }
}
