package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Looks up resources by name.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * @return The id of the raw resource in the app's package, 0 when there is none.
     */
    public static int getRawResourceId(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
