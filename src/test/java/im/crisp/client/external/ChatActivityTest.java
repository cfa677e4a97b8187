/*
 * Robolectric tests that start ChatActivity against the ChatBackend stub and check what ends up in
 * SessionStore and on the stub. Each test starts the stub with a color for w1 and configures w1,
 * so every activity start sends a join for w1. Joins run on ApiClient's background thread, so
 * results are polled with await instead of being read right away.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.storage.SessionStore;
import im.crisp.client.internal.theme.ThemeColor;
import stubs.ChatBackend;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionStore sessionStore = SessionStore.getInstance(app);

    @Before
    public void setUp() throws Exception {
        // The first test expects this color to come back with w1's session and map to
        // ThemeColor.RED.
        ChatBackend.colours.put("w1", "red");
        ChatBackend.start();
        Crisp.configure(app, "w1");
    }

    @After
    public void tearDown() {
        ChatBackend.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 25 ms for at most 200 tries, about 5 s, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String joinSession(int answered) throws InterruptedException {
        Robolectric.buildActivity(ChatActivity.class).setup();
        // answered is the stub's running count of answered requests. Waiting for the exact count,
        // not just a stored session, makes sure this start's join has finished even when an
        // earlier join already stored one.
        await(() -> ChatBackend.answered.get() == answered && sessionStore.getSession("w1") != null);
        return sessionStore.getSession("w1").getSessionId();
    }

    @Test
    public void startJoinsThenResumesTheWebsiteSession() throws Exception {
        String sessionId = joinSession(1);
        assertTrue(ChatBackend.sessions.get("w1").contains(sessionId));
        assertEquals(ThemeColor.RED, ThemeColor.getThemeColor(app, "w1"));

        // The second start sends the stored id, so the same id comes back and the stub still holds
        // a single session for w1.
        assertEquals(sessionId, joinSession(2));
        assertEquals(1, ChatBackend.sessions.get("w1").size());
    }

    @Test
    public void newTokenIsSentOnce() throws Exception {
        String sessionId = joinSession(1);
        CrispNotificationClient.sendTokenToCrisp(app, "token1");
        await(() -> "token1".equals(ChatBackend.tokens.get(sessionId)));
        // Answers so far: the join and token1 make 2. This repeated token1 must add no request,
        // and token2 makes 3.
        CrispNotificationClient.sendTokenToCrisp(app, "token1");
        CrispNotificationClient.sendTokenToCrisp(app, "token2");
        // Requests go in order: had token1 been sent again, the third answer would be for it.
        await(() -> ChatBackend.answered.get() == 3);
        assertEquals("token2", ChatBackend.tokens.get(sessionId));
    }

    @Test
    public void unreachableBackendIsLoggedAndStoresNothing() throws Exception {
        // With the stub down, the join request fails, so only the WARN line and the still empty
        // store can be checked.
        ChatBackend.stop();
        try {
            Robolectric.buildActivity(ChatActivity.class).setup();
            await(() -> ShadowLog.getLogsForTag("Crisp").stream().anyMatch(log -> log.msg.startsWith("Session join failed")));
            assertNull(sessionStore.getSession("w1"));
        } finally {
            // Restarted so that tearDown stops a running stub, as in the other tests.
            ChatBackend.start();
        }
    }
}
