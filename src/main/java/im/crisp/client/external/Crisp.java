package im.crisp.client.external;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.internal.network.ApiClient;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * The entry point of the Crisp SDK.
 */
public final class Crisp {
    private static volatile Logger.Level logLevel = Logger.Level.INFO;

    private Crisp() {
    }

    /**
     * Writes a message to Android's log when the log level that is set lets it through.
     *
     * @param level   The message's level.
     * @param tag     The log tag.
     * @param message The message.
     */
    public static void log(@NonNull Logger.Level level, @NonNull String tag, @NonNull String message) {
        if (logLevel.isAtLeast(level)) {
            Log.println(level.priority, tag, message);
        }
    }

    /**
     * @return The log level that is set, {@link Logger.Level#INFO} by default.
     */
    @NonNull
    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level. Website IDs and tokens are logged only at {@link Logger.Level#DEBUG} or finer.
     *
     * @param level The finest level to write.
     */
    public static void setLogLevel(@NonNull Logger.Level level) {
        logLevel = level;
    }

    /**
     * Configures the Crisp website that the chat opens.
     *
     * @param context   The application context.
     * @param websiteId The Crisp website ID.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        SessionStore.getInstance(context).setWebsiteId(websiteId);
    }

    /**
     * Sends the FCM registration token to the Crisp backend for the configured website and its
     * current session.
     *
     * @param context The application context.
     * @param token   The FCM registration token.
     */
    public static void sendToken(@NonNull Context context, @NonNull String token) {
        SessionStore sessionStore = SessionStore.getInstance(context);
        SessionJoinedEvent session = sessionStore.getCurrentSession();
        ApiClient.sendToken(context, sessionStore.getWebsiteId(), session != null ? session.getSessionId() : null, token);
    }
}
