package im.crisp.client.external;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * The SDK's log levels.
 */
public final class Logger {
    /**
     * Log levels, from the finest to the coarsest.
     */
    public enum Level {
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        /**
         * @param level The level to compare with.
         * @return {@code true} if this level is {@code level} or finer.
         */
        public boolean isAtLeast(@NonNull Level level) {
            return compareTo(level) <= 0;
        }
    }

    private Logger() {
    }
}
