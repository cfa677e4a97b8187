package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStore;

/**
 * A website's chatbox color, as the chat backend sends it with the website's session.
 */
public enum ThemeColor {
    DEFAULT(R.color.crisp_sdk_theme_default_regular),
    BLUE(R.color.crisp_sdk_theme_blue_regular),
    GREEN(R.color.crisp_sdk_theme_green_regular),
    RED(R.color.crisp_sdk_theme_red_regular);

    @ColorRes
    private final int regular;

    ThemeColor(@ColorRes int regular) {
        this.regular = regular;
    }

    /**
     * @return The regular shade of this color.
     */
    @ColorInt
    public int getRegular(@NonNull Context context, @NonNull String websiteId) {
        return ContextCompat.getColor(context, regular);
    }

    /**
     * @return The color of the session stored for the website, {@link #DEFAULT} when none is
     * stored or the backend sent an unknown one.
     */
    @NonNull
    public static ThemeColor getThemeColor(@NonNull Context context, @NonNull String websiteId) {
        SessionJoinedEvent session = SessionStore.getInstance(context).getSession(websiteId);
        String name = session != null ? session.getThemeColor() : null;
        for (ThemeColor color : values()) {
            if (color.name().equalsIgnoreCase(name)) {
                return color;
            }
        }
        return DEFAULT;
    }
}
