package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The version of the notification channel created for each website, kept in the app's shared
 * preferences.
 */
public final class ChannelStore {
    private final SharedPreferences preferences;

    private ChannelStore(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @NonNull
    public static ChannelStore getInstance(@NonNull Context context) {
        return new ChannelStore(context.getSharedPreferences("crisp_sdk_channel", Context.MODE_PRIVATE));
    }

    /**
     * @return The channel version stored for the website, 0 when none.
     */
    public int getChannelVersion(@NonNull String websiteId) {
        return preferences.getInt(websiteId, 0);
    }

    public void setChannelVersion(@NonNull String websiteId, int version) {
        preferences.edit().putInt(websiteId, version).apply();
    }
}
