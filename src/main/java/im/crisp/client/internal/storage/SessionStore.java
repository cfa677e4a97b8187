package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * The local database of the configured website, each website's joined session and the last FCM
 * token, kept in the app's shared preferences so that it outlives the process.
 */
public final class SessionStore {
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String TOKEN_KEY = "token";
    private static final String SESSION_KEY_PREFIX = "session_";

    private final SharedPreferences preferences;

    private SessionStore(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Android caches the preferences, so every instance of the same app shares one state.
     */
    @NonNull
    public static SessionStore getInstance(@NonNull Context context) {
        return new SessionStore(context.getSharedPreferences("crisp_sdk_session", Context.MODE_PRIVATE));
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(WEBSITE_ID_KEY, null);
    }

    public void setWebsiteId(@NonNull String websiteId) {
        preferences.edit().putString(WEBSITE_ID_KEY, websiteId).apply();
    }

    @Nullable
    public SessionJoinedEvent getSession(@NonNull String websiteId) {
        String json = preferences.getString(SESSION_KEY_PREFIX + websiteId, null);
        try {
            return json != null ? new SessionJoinedEvent(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setSession(@NonNull String websiteId, @NonNull SessionJoinedEvent session) {
        preferences.edit().putString(SESSION_KEY_PREFIX + websiteId, session.toString()).apply();
    }

    /**
     * @return The session stored for the configured website, {@code null} when there is none.
     */
    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }

    /**
     * @return {@code true} if the token differs from the last one, which it then replaces.
     */
    public synchronized boolean isNewToken(@NonNull String token) {
        if (token.equals(preferences.getString(TOKEN_KEY, null))) {
            return false;
        }
        preferences.edit().putString(TOKEN_KEY, token).apply();
        return true;
    }
}
