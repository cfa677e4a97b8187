package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The backend's answer to a session join: the session and the website's theme color.
 */
public final class SessionJoinedEvent {
    private final JSONObject json;

    public SessionJoinedEvent(@NonNull JSONObject json) {
        this.json = json;
    }

    @Nullable
    public String getSessionId() {
        return json.optString("session_id", null);
    }

    /**
     * @return The name of the website's chatbox color, {@code null} when the backend sent none.
     */
    @Nullable
    public String getThemeColor() {
        return json.optString("theme_color", null);
    }

    /**
     * @return The answer as JSON, the way {@link im.crisp.client.internal.storage.SessionStore} keeps it.
     */
    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}
