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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.ChannelStore;
import im.crisp.client.internal.storage.SessionStore;
import im.crisp.client.internal.theme.ThemeColor;
import im.crisp.client.internal.util.PermissionUtils;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A client for receiving and handling notifications related to Crisp chat sessions.
 * This client initializes Firebase Cloud Messaging (FCM) and manages notification channels.
 */
public final class CrispNotificationClient {
    /**
     * A channel is created only while the stored version for the website is below this limit.
     * Calling initialize again with another channelName does not rename an existing channel.
     */
    private static final int DEFAULT_CHANNEL_LIMIT = 1;
    private static final String TITLE_EXTRA = "title";
    private static final String BODY_EXTRA = "body";
    private static final String WEBSITE_ID_EXTRA = "website_id";
    private static final String SESSION_ID_EXTRA = "session_id";
    private static final String SENDER_EXTRA = "sender";
    private static final String CRISP_SENDER_VALUE = "crisp";
    private static final String ICON_META_DATA_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final String COLOR_META_DATA_KEY = "com.google.firebase.messaging.default_notification_color";

    public enum PromptState {
        NONE,
        ASKED,
        REPLIED
    }

    /**
     * token is null when the fetch failed or returned nothing.
     */
    public interface TokenCallback {
        void onResult(@Nullable String token);
    }

    public static void handleTokenResult(TokenCallback callback, Task<String> task) {
        dispatchTokenResult(callback, task);
    }

    /**
     * Initializes the notification client for a specific Crisp website.
     *
     * @param context     The application context.
     * @param websiteId   The Crisp website ID.
     * @param channelName The human-readable name for the notification channel.
     */
    public static void initialize(@NonNull Context context, @NonNull String websiteId, @NonNull String channelName) {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        // This lets FCM create the registration token automatically.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        createChannel(context, websiteId, channelName);
    }

    private static void createChannel(@NonNull Context context, @NonNull String websiteId, @NonNull String channelName) {
        // NotificationChannel exists only from API 26. On older devices the sound, lights and
        // priority set on the builder in handleNotification apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        ChannelStore channelStore = ChannelStore.getInstance(context);

        int channelVersion = channelStore.getChannelVersion(websiteId);
        if (channelVersion < DEFAULT_CHANNEL_LIMIT) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
            String channelFinalName = context.getString(R.string.crisp_sdk_notification_channel_name, channelName);
            NotificationChannel channel = new NotificationChannel(channelId, channelFinalName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setSound(buildSoundUri(context),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(resolveNotificationColor(context, websiteId));

            notificationManager.createNotificationChannel(channel);

            // The website ID is written to the log only at DEBUG level or finer.
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification channel created for website" +
                    (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + websiteId : ""));
            // This is stored only after the channel exists. Later initialize calls for this
            // website then skip creation.
            channelStore.setChannelVersion(websiteId, 1);
        }
    }

    /**
     * Checks if the received notification is from Crisp.
     *
     * @param message The {@link RemoteMessage} received from FCM.
     * @return {@code true} if the notification is from Crisp, {@code false} otherwise.
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing sender key gives null, which is not a Crisp message.
        String sender = data.get(SENDER_EXTRA);
        return CRISP_SENDER_VALUE.equals(sender);
    }

    /**
     * Checks if an intent corresponds to a Crisp notification.
     *
     * @param intent The intent to check.
     * @return {@code true} if the intent is a Crisp notification intent, {@code false} otherwise.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        String sender = intent.getStringExtra(SENDER_EXTRA);
        return CRISP_SENDER_VALUE.equals(sender);
    }

    /**
     * Extracts the website ID from a Crisp notification intent.
     *
     * @param intent The Crisp notification intent.
     * @return The website ID.
     */
    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_EXTRA);
    }

    /**
     * Extracts the session ID from a Crisp notification intent.
     *
     * @param intent The Crisp notification intent.
     * @return The session ID.
     */
    public static String getSessionId(@NonNull Intent intent) {
        return intent.getStringExtra(SESSION_ID_EXTRA);
    }

    /**
     * Objects.equals treats null on both sides as a match. Example: an intent without IDs matches
     * when no website is stored and there is no current session.
     */
    private static boolean matchesSession(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        SessionStore sessionStore = SessionStore.getInstance(context);
        String currentWebsiteId = sessionStore.getWebsiteId();
        SessionJoinedEvent session = sessionStore.getCurrentSession();
        String currentSessionId = session != null ? session.getSessionId() : null;

        return Objects.equals(websiteId, currentWebsiteId) && Objects.equals(sessionId, currentSessionId);
    }

    /**
     * Checks if the current session matches the provided intent's website and session IDs.
     *
     * @param context The application context.
     * @param intent  The intent containing the session information.
     * @return {@code true} if the current session matches, {@code false} otherwise.
     */
    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent) {
        String websiteId = intent.getStringExtra(WEBSITE_ID_EXTRA);
        String sessionId = intent.getStringExtra(SESSION_ID_EXTRA);

        return matchesSession(context, websiteId, sessionId);
    }

    /**
     * A null websiteId never exists. A null sessionId matches when the website has no stored
     * session.
     */
    private static boolean sessionExists(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        if (websiteId == null) {
            return false;
        }

        SessionJoinedEvent session = SessionStore.getInstance(context).getSession(websiteId);
        String sessionIdInDb = session != null ? session.getSessionId() : null;

        return Objects.equals(sessionId, sessionIdInDb);
    }

    /**
     * Checks if a session from an intent exists in the local database.
     *
     * @param context The application context.
     * @param intent  The intent containing the session information.
     * @return {@code true} if the session exists, {@code false} otherwise.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent) {
        String websiteId = intent.getStringExtra(WEBSITE_ID_EXTRA);
        String sessionId = intent.getStringExtra(SESSION_ID_EXTRA);

        return sessionExists(context, websiteId, sessionId);
    }

    /**
     * Opens the chatbox for a given session.
     * This will either open the current session, switch website and open the chat, or do nothing if the session/website is invalid.
     *
     * @param context The application context.
     * @param intent  The intent containing session information.
     * @return {@code true} if the chatbox was opened, {@code false} otherwise.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent) {
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }

        String websiteId = intent.getStringExtra(WEBSITE_ID_EXTRA);
        String sessionId = intent.getStringExtra(SESSION_ID_EXTRA);

        boolean canLogWebsiteId = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        @Nullable
        String sessionLabel = null;
        // sessionLabel is built only when both IDs are present.
        if (websiteId != null && sessionId != null) {
            sessionLabel = sessionId + " (website: " + websiteId + ") ";
        }

        // The current session is checked first, so an open session is shown without reconfiguring
        // Crisp.
        if (matchesSession(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (canLogWebsiteId ? sessionLabel : "") + "is current, opening chatbox...");
            context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            return true;
        }

        if (sessionExists(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (canLogWebsiteId ? sessionLabel : "") + "exists, switching website and opening chatbox...");
            // The website is switched before ChatActivity starts, so the chat opens on this
            // session's website.
            Crisp.configure(context, websiteId);
            context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            return true;
        }

        Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (canLogWebsiteId ? sessionLabel : "") + "not found, abort chatbox opening...");
        return false;
    }

    /**
     * Checks if the necessary notification permissions are granted.
     *
     * @param context The application context.
     * @return {@code true} if notifications are allowed, {@code false} otherwise.
     */
    public static boolean canPostNotifications(@NonNull Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Before that, posting is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return PermissionUtils.getInstance().isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Checks if the Firebase App has been initialized.
     *
     * @return {@code true} if Firebase is configured, {@code false} otherwise.
     */
    public static boolean isFirebaseInitialized() {
        try {
            // This throws IllegalStateException when no default FirebaseApp has been set up.
            FirebaseApp.getInstance();

            return true;
        } catch (IllegalStateException ignored) {
            // FirebaseApp is not initialized
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * Fetches the FCM registration token.
     *
     * @param callback The callback to receive the fetched token.
     */
    public static void fetchToken(@NonNull TokenCallback callback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> handleTokenResult(callback, task));
    }

    /**
     * The callback is called exactly once. It gets the token only on success with a non-null
     * result; otherwise it gets null.
     */
    private static void dispatchTokenResult(TokenCallback callback, Task<String> task) {
        String token;
        if (task.isSuccessful()) {
            token = task.getResult();
            if (token != null) {
                // The token is written to the log only at DEBUG level or finer.
                boolean canLogToken = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token fetched" + (canLogToken ? " " + token : ""));
                callback.onResult(token);
                return;
            }
        } else {
            // A successful task with a null result also falls through to the failure log with
            // token null. getException is then null, so no cause is printed.
            token = null;
        }

        Throwable err = task.getException();
        String cause = err != null ? err.getLocalizedMessage() : null;
        Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token fetch failed"
                + (cause != null ? " (cause: " + cause + ")" : ""));

        callback.onResult(token);
    }

    /**
     * Sends the FCM token to the Crisp backend.
     *
     * @param context The application context.
     * @param token   The FCM registration token.
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token) {
        // The token is sent only when SessionStore reports it as new. Repeated calls with the same
        // token send nothing.
        if (SessionStore.getInstance(context).isNewToken(token)) {
            Crisp.sendToken(context, token);
        }
    }

    /**
     * Handles a RemoteMessage from Firebase for a given session.
     *
     * @param context The application context.
     * @param message The {@link RemoteMessage} received from FCM.
     */
    public static void handleNotification(@NonNull Context context, @NonNull final RemoteMessage message) {
        handleNotification(context, message, null, true);
    }

    /**
     * Handles a RemoteMessage from Firebase for a given session.
     *
     * @param context      The application context.
     * @param message      The {@link RemoteMessage} received from FCM.
     * @param stackBuilder A custom {@link TaskStackBuilder} to use for the notification's PendingIntent. If null, a default one is created.
     */
    public static void handleNotification(@NonNull Context context, @NonNull final RemoteMessage message, @Nullable TaskStackBuilder stackBuilder) {
        handleNotification(context, message, stackBuilder, true);
    }

    /**
     * Handles a RemoteMessage from Firebase for a given session.
     *
     * @param context      The application context.
     * @param message      The {@link RemoteMessage} received from FCM.
     * @param stackBuilder A custom {@link TaskStackBuilder} to use for the notification's PendingIntent. If null, a default one is created.
     * @param isHandled    {@code true} to add the chat screen on top of the task stack, {@code false} to attach the
     *                     session extras to the last intent of the stack instead.
     */
    public static void handleNotification(@NonNull Context context,
                                          @NonNull final RemoteMessage message,
                                          @Nullable TaskStackBuilder stackBuilder,
                                          boolean isHandled) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Both checks are needed. The user can block notifications in settings, and from API 33
        // the runtime permission can also be missing.
        if (!notificationManager.areNotificationsEnabled() || !canPostNotifications(context)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
            return;
        }

        Map<String, String> data = message.getData();
        String title = data.get(TITLE_EXTRA);
        String body = data.get(BODY_EXTRA);
        String websiteId = data.get(WEBSITE_ID_EXTRA);
        String sessionId = data.get(SESSION_ID_EXTRA);
        // The sender's send time in epoch milliseconds, shown as the notification time.
        long sentTime = message.getSentTime();

        // This also returns here when websiteId is null, so websiteId is non-null below. The
        // channel ID, hasActiveNotification and the notify tag all need it.
        if (!sessionExists(context, websiteId, sessionId)) {
            @Nullable
            String sessionLabel = "";
            if (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)) {
                sessionLabel = sessionId + " (website: " + websiteId + ") ";
            }
            Crisp.log(Logger.Level.WARN, "Crisp", "Notification session " + sessionLabel + "not found, ignoring...");
            return;
        }

        // This must build the same ID as createChannel, or the notification targets a channel that
        // was never created on API 26+.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
        int smallAppIcon = resolveNotificationIcon(context);
        // This color feeds both setColor and setLights.
        int notificationColor = resolveNotificationColor(context, websiteId);

        // If this website already has a notification showing, the new one replaces it, so the body
        // gets a "[…]" line in front. Example: body "Hi" becomes "[…]\nHi".
        body = hasActiveNotification(context, websiteId) ? "[\u2026]\n" + body : body;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallAppIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setWhen(sentTime)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(buildPendingIntent(context, stackBuilder, isHandled, websiteId, sessionId))
                .setColor(notificationColor)
                .setLights(notificationColor, 500, 2000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(buildSoundUri(context))
                .setDefaults(Notification.DEFAULT_VIBRATE);

        // The tag is the website ID and the ID is always 0, so each website has at most one
        // notification and a new message replaces the shown one. hasActiveNotification relies on
        // this tag.
        notificationManager.notify(websiteId, 0, notificationBuilder.build());
    }

    @NonNull
    private static Intent createChatIntent(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        Intent intentChat = new Intent(context, ChatActivity.class);
        // If ChatActivity is already on top it is reused, not stacked again. Activities above an
        // existing instance are cleared.
        intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putSessionExtras(intentChat, websiteId, sessionId);

        return intentChat;
    }

    private static int resolveNotificationIcon(@NonNull Context context) {
        Bundle metaData = getAppMetaData(context);
        if (metaData != null) {
            // This reads the same key as Firebase's default notification icon, so an app's
            // existing FCM icon is reused. The SDK drawable is the fallback.
            return metaData.getInt(ICON_META_DATA_KEY, R.drawable.crisp_sdk_notification_icon);
        }

        return R.drawable.crisp_sdk_notification_icon;
    }

    private static int resolveNotificationColor(@NonNull Context context, @NonNull final String websiteId) {
        Bundle metaData = getAppMetaData(context);
        int colorResId = 0;
        if (metaData != null) {
            colorResId = metaData.getInt(COLOR_META_DATA_KEY, 0);
        }
        // We have a customized color by the host app developer
        if (colorResId != 0) {
            return context.getResources().getColor(colorResId);
        }

        // Use Crisp app theme color
        return ThemeColor.getThemeColor(context, websiteId).getRegular(context, websiteId);
    }

    @Nullable
    private static Bundle getAppMetaData(@NonNull Context context) {
        Bundle metaData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // metaData is null when the manifest declares no application meta-data. Callers then
            // use their defaults.
            metaData = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException ex) {
            // Unable to get application info
        }

        return metaData;
    }

    @Nullable
    private static PendingIntent buildPendingIntent(@NonNull Context context, @Nullable TaskStackBuilder stackBuilder, boolean isHandled,
                                                    @Nullable final String websiteId, @Nullable final String sessionId) {
        if (stackBuilder == null) {
            stackBuilder = createTaskStackBuilder(context);
        }
        // No launch intent was found for the package, so the notification is posted with no
        // content intent.
        if (stackBuilder == null) {
            return null;
        }

        // When true, the chat screen goes on top of the stack. Otherwise the session extras go on
        // the stack's last intent, so the app can route the tap itself through isCrispIntent and
        // openChatbox. Nothing is added to an empty stack.
        if (isHandled) {
            stackBuilder.addNextIntent(createChatIntent(context, websiteId, sessionId));
        } else {
            int intentCount = stackBuilder.getIntentCount();
            if (intentCount > 0) {
                Intent mainIntent = stackBuilder.editIntentAt(intentCount - 1);
                if (mainIntent != null) {
                    putSessionExtras(mainIntent, websiteId, sessionId);
                }
            }
        }

        // The request code comes from the website ID, as the intents differ only in extras. With
        // FLAG_UPDATE_CURRENT, the newest extras replace those of the website's existing
        // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag required from API 31.
        return stackBuilder.getPendingIntent(Objects.hashCode(websiteId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Nullable
    private static TaskStackBuilder createTaskStackBuilder(@NonNull Context context) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        Intent intentMain = pm.getLaunchIntentForPackage(pkgName);

        if (intentMain != null) {
            builder.addNextIntent(intentMain);
            return builder;
        } else {
            return null;
        }
    }

    private static void putSessionExtras(@NonNull Intent intent, @Nullable final String websiteId, @Nullable final String sessionId) {
        intent.putExtra(SENDER_EXTRA, CRISP_SENDER_VALUE);
        intent.putExtra(WEBSITE_ID_EXTRA, websiteId);
        intent.putExtra(SESSION_ID_EXTRA, sessionId);
    }

    private static Uri buildSoundUri(@NonNull Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        int resSound = ResourceUtils.getRawResourceId(context, "crisp_chat_message_receive");

        return Uri.parse("android.resource://" + packageName + "/" + resSound);
    }

    private static boolean hasActiveNotification(@NonNull Context context, @NonNull final String websiteId) {
        boolean isActive = false;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Only this app's notifications are listed, so a matching tag means a Crisp notification
        // for this website.
        List<StatusBarNotification> activeNotificationList = notificationManager.getActiveNotifications();

        for (StatusBarNotification sbn : activeNotificationList) {
            String tag = sbn.getTag();
            if (websiteId.equals(tag)) {
                isActive = true;
                break;
            }
        }

        return isActive;
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage message, boolean isHandled) {
        // With no custom stack builder, the default stack is the app's launch intent.
        handleNotification(context, message, null, isHandled);
    }
}
