/*
 * Robolectric tests of CrispNotificationClient's helpers: creating a notification channel per
 * website, recognising Crisp messages and tap intents, matching them to the configured or stored
 * sessions, opening the chat, the Firebase and permission checks, fetching and logging tokens, and
 * posting notifications. Small helpers build the inputs. setUpApp does the host app's share: it
 * sets up Firebase, registers a launch activity and grants the notification permission.
 * storeSession writes a session straight into SessionStore, and intent and message build a Crisp
 * tap intent and a data message. Results are read back through Robolectric shadows of the
 * notification manager, package manager and application, and through the lines logged under the
 * Crisp tag.
 */
package im.crisp.client.external.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * notifications reads posted notifications back by tag and id and switches whether
     * notifications are enabled for the app.
     */
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    @Before
    public void setUp() {
        // FirebaseApp instances are static. Clearing them before each test lets
        // firebaseAndPermissionChecks start without Firebase.
        FirebaseApp.clearInstancesForTest();
        // The level is a static field on Crisp. Resetting it keeps a WARN set by one test from
        // hiding the INFO lines that another test reads.
        Crisp.setLogLevel(Logger.Level.INFO);
    }

    // The app's part: it initialises Firebase, registers its launch activity and grants the permission.
    private void setUpApp() {
        // After this the tests expect isFirebaseInitialized to be true and
        // FirebaseMessaging.getInstance to return an instance.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0123456789abcdef").setProjectId("crisp-test")
                .setGcmSenderId("123456789012").setApiKey("AIza" + "0".repeat(35)).build());
        // A MAIN/LAUNCHER activity is needed because the tests expect a tapped notification's back
        // stack to start with the app's launch activity.
        ComponentName launcher = new ComponentName(app, "im.crisp.client.LaunchActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // canPostNotifications is expected to be true only with this permission;
        // handleNotificationPostsNothingWhenBlocked denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The session skips the backend. A null themeColor is dropped from the JSON, so ThemeColor
     * falls back to DEFAULT for it.
     */
    private void storeSession(String websiteId, String sessionId, String themeColor) throws Exception {
        SessionStore.getInstance(app).setSession(websiteId,
                new SessionJoinedEvent(new JSONObject().put("session_id", sessionId).put("theme_color", themeColor)));
    }

    /**
     * The extras that a Crisp tap intent is expected to carry: sender "crisp", website_id and
     * session_id.
     */
    private static Intent intent(String websiteId, String sessionId) {
        return new Intent().putExtra("sender", "crisp").putExtra("website_id", websiteId).putExtra("session_id", sessionId);
    }

    /**
     * The sender entry decides whether the message counts as a Crisp message.
     */
    private static RemoteMessage message(String sender, String websiteId, String sessionId, String body) {
        Bundle data = new Bundle();
        data.putString("sender", sender);
        data.putString("website_id", websiteId);
        data.putString("session_id", sessionId);
        data.putString("title", "Crisp");
        data.putString("body", body);
        // The posted notification is expected to show this sent time as its when.
        data.putLong("google.sent_time", 1_700_000_000_000L);
        return new RemoteMessage(data);
    }

    /**
     * Only the message texts, in the order they were logged.
     */
    private List<String> logs() {
        return ShadowLog.getLogsForTag("Crisp").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void initializeCreatesTheWebsiteChannelOnce() throws Exception {
        setUpApp();
        storeSession("w1", "s1", "red");
        CrispNotificationClient.initialize(app, "w1", "Support");
        // A second initialize for the same website must leave the existing channel as it is, so
        // the new name "Renamed" is never applied.
        CrispNotificationClient.initialize(app, "w1", "Renamed");

        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // The channel is named crisp_sdk_ followed by the website id, and its light takes the
        // color of the stored red session.
        assertEquals(1, notificationManager.getNotificationChannels().size());
        NotificationChannel channel = notificationManager.getNotificationChannel("crisp_sdk_w1");
        assertEquals("Support", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The sound URI ends with the raw resource's numeric id.
        assertTrue(channel.getSound().toString().endsWith("/" + R.raw.crisp_chat_message_receive));
        assertEquals(ContextCompat.getColor(app, R.color.crisp_sdk_theme_red_regular), channel.getLightColor());

        // Without a stored session the default theme colour is used; the app's meta-data colour wins over both.
        CrispNotificationClient.initialize(app, "w2", "Support");
        assertEquals(ContextCompat.getColor(app, R.color.crisp_sdk_theme_default_regular),
                notificationManager.getNotificationChannel("crisp_sdk_w2").getLightColor());
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.firebase.messaging.default_notification_color", R.color.crisp_sdk_theme_green_regular);
        // Robolectric returns this package info to the app, so the next initialize sees the
        // meta-data color resource.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        CrispNotificationClient.initialize(app, "w3", "Support");
        assertEquals(ContextCompat.getColor(app, R.color.crisp_sdk_theme_green_regular),
                notificationManager.getNotificationChannel("crisp_sdk_w3").getLightColor());
    }

    @Test
    public void recognisesCrispMessagesAndIntents() {
        assertTrue(CrispNotificationClient.isCrispNotification(message("crisp", "w1", "s1", "Hi")));
        // Only sender "crisp" counts; an empty message has no sender at all.
        assertFalse(CrispNotificationClient.isCrispNotification(message("other", "w1", "s1", "Hi")));
        assertFalse(CrispNotificationClient.isCrispNotification(new RemoteMessage(new Bundle())));

        Intent intent = intent("w1", "s1");
        assertTrue(CrispNotificationClient.isCrispIntent(intent));
        assertEquals("w1", CrispNotificationClient.getWebsite(intent));
        assertEquals("s1", CrispNotificationClient.getSessionId(intent));
        // An intent without extras is not a Crisp intent.
        assertFalse(CrispNotificationClient.isCrispIntent(new Intent()));
    }

    @Test
    public void matchesCurrentAndStoredSessions() throws Exception {
        // Before any website is configured, an intent with no ids is expected to count as the
        // current session.
        assertTrue(CrispNotificationClient.isCurrentSession(app, new Intent()));
        Crisp.configure(app, "w1");
        storeSession("w1", "s1", null);
        storeSession("w2", "s2", null);

        assertTrue(CrispNotificationClient.isCurrentSession(app, intent("w1", "s1")));
        // w2's session is stored, but w1 is the configured website, so it exists yet is not
        // current.
        assertFalse(CrispNotificationClient.isCurrentSession(app, intent("w2", "s2")));
        assertTrue(CrispNotificationClient.isSessionExist(app, intent("w2", "s2")));
        // The session stored for w2 is s2, so s1 does not exist for it.
        assertFalse(CrispNotificationClient.isSessionExist(app, intent("w2", "s1")));
        assertFalse(CrispNotificationClient.isSessionExist(app, intent(null, null)));
    }

    @Test
    public void openChatboxOpensKnownSessionsOnly() throws Exception {
        Crisp.configure(app, "w1");
        storeSession("w1", "s1", null);
        storeSession("w2", "s2", null);

        // The application context needs a new task to start an activity.
        assertTrue(CrispNotificationClient.openChatbox(app, intent("w1", "s1")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        assertTrue(CrispNotificationClient.openChatbox(app, intent("w2", "s2")));
        // Opening a stored session of another website makes that website the configured one.
        assertEquals("w2", SessionStore.getInstance(app).getWebsiteId());
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        assertFalse(CrispNotificationClient.openChatbox(app, intent("w2", "unknown")));
        // Without the sender extra the intent is refused even though w2/s2 is stored.
        assertFalse(CrispNotificationClient.openChatbox(app, new Intent().putExtra("website_id", "w2").putExtra("session_id", "s2")));
        // Neither refused call started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firebaseAndPermissionChecks() {
        // Firebase was cleared in setUp and setUpApp has not run, so the check fails and logs the
        // reason at INFO.
        assertFalse(CrispNotificationClient.isFirebaseInitialized());
        assertTrue(logs().contains("Firebase is not configured, notifications are disabled."));
        assertFalse(CrispNotificationClient.canPostNotifications(app));

        setUpApp();
        assertTrue(CrispNotificationClient.isFirebaseInitialized());
        assertTrue(CrispNotificationClient.canPostNotifications(app));
    }

    @Test
    public void tokenCallbackIsCalledOnce() throws Exception {
        List<String> tokens = new ArrayList<>();
        CrispNotificationClient.handleTokenResult(tokens::add, Tasks.forResult("token1"));
        CrispNotificationClient.handleTokenResult(tokens::add, Tasks.forResult(null));
        CrispNotificationClient.handleTokenResult(tokens::add, Tasks.forException(new Exception("offline")));
        // The callback is called once per result: with the token, with null for a null result, and
        // with null for a failed task, whose cause is logged.
        assertEquals(java.util.Arrays.asList("token1", null, null), tokens);
        assertTrue(logs().contains("FCM registration token fetch failed (cause: offline)"));

        // Without Play services the fetch fails here, so the callback gets null.
        setUpApp();
        tokens.clear();
        CrispNotificationClient.fetchToken(tokens::add);
        // Each pass runs what is queued on Robolectric's main looper and then sleeps 50 ms, for at
        // most 200 passes, about 10 s.
        for (int i = 0; i < 200 && tokens.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one call, and its argument is null.
        assertEquals(java.util.Collections.singletonList(null), tokens);
    }

    @Test
    public void idsAndTokensAreLoggedOnlyAtDebug() {
        CrispNotificationClient.handleTokenResult(token -> { }, Tasks.forResult("token1"));
        Crisp.setLogLevel(Logger.Level.DEBUG);
        CrispNotificationClient.handleTokenResult(token -> { }, Tasks.forResult("token2"));
        Crisp.setLogLevel(Logger.Level.WARN);
        CrispNotificationClient.handleTokenResult(token -> { }, Tasks.forResult("token3"));

        // At INFO the token is left out of the line, at DEBUG it is appended after a space, and at
        // WARN nothing is logged, so only two lines exist.
        assertEquals(java.util.Arrays.asList("FCM registration token fetched", "FCM registration token fetched token2"), logs());
        // The fetch line is written with INFO priority.
        assertEquals(android.util.Log.INFO, ShadowLog.getLogsForTag("Crisp").get(0).type);
    }

    @Test
    public void handleNotificationPostsAndTapOpensChat() throws Exception {
        setUpApp();
        Crisp.configure(app, "w1");
        storeSession("w1", "s1", null);
        // Creates the crisp_sdk_w1 channel that the notification is then posted to.
        CrispNotificationClient.initialize(app, "w1", "Support");

        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "s1", "Hi"));
        // The notification goes under tag w1 with id 0, so a later message for w1 replaces it.
        Notification notification = notifications.getNotification("w1", 0);
        assertEquals("crisp_sdk_w1", notification.getChannelId());
        assertEquals("Crisp", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1_700_000_000_000L, notification.when);
        // Tapping opens the launch activity first and ChatActivity on top, the latter carrying the
        // message's session.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals("im.crisp.client.LaunchActivity", stack[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("s1", CrispNotificationClient.getSessionId(stack[1]));

        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "s1", "Again"), false);
        notification = notifications.getNotification("w1", 0);
        assertEquals("[\u2026]\nAgain", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(1, stack.length);
        // That single intent matches the configured w1/s1 session.
        assertTrue(CrispNotificationClient.isCurrentSession(app, stack[0]));
    }

    @Test
    public void tapOpensChatOverTheGivenStack() throws Exception {
        setUpApp();
        storeSession("w1", "s1", null);
        TaskStackBuilder custom = TaskStackBuilder.create(app).addNextIntent(new Intent("custom"));
        // The caller's stack takes the place of the launch activity, and ChatActivity is still
        // added on top of it.
        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "s1", "Hi"), custom);
        Intent[] stack = shadowOf(notifications.getNotification("w1", 0).contentIntent).getSavedIntents();
        assertEquals("custom", stack[0].getAction());
        assertEquals(ChatActivity.class.getName(), stack[1].getComponent().getClassName());
        // Only this one notification is posted.
        assertEquals(1, notifications.size());
    }

    @Test
    public void handleNotificationPostsNothingWhenBlocked() throws Exception {
        setUpApp();
        storeSession("w1", "s1", null);
        // The session is unknown for w1, here with a null stack and true as the last argument.
        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "unknown", "Hi"), null, true);
        // The message has no website id.
        CrispNotificationClient.handleNotification(app, message("crisp", null, "s1", "Hi"));
        // Notifications are switched off for the app.
        notifications.setNotificationsEnabled(false);
        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "s1", "Hi"));
        notifications.setNotificationsEnabled(true);
        // The permission granted by setUpApp is taken back.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CrispNotificationClient.handleNotification(app, message("crisp", "w1", "s1", "Hi"));
        // None of the four messages posts a notification.
        assertEquals(0, notifications.size());
    }
}
