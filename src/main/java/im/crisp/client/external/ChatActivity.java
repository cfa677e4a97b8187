package im.crisp.client.external;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import im.crisp.client.internal.network.ApiClient;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * The chat screen. When it starts, it joins the configured website's session with the chat
 * backend, resuming the session stored for that website if there is one.
 */
public class ChatActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore sessionStore = SessionStore.getInstance(this);
        String websiteId = sessionStore.getWebsiteId();
        if (websiteId == null) {
            Crisp.log(Logger.Level.WARN, "Crisp", "No website is configured, no session to join");
            return;
        }
        SessionJoinedEvent session = sessionStore.getSession(websiteId);
        ApiClient.joinSession(this, websiteId, session != null ? session.getSessionId() : null);
    }
}
