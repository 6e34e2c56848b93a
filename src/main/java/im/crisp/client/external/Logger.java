package im.crisp.client.external;

import android.util.Log;

/**
 * Log levels of the SDK.
 */
public final class Logger {

    /**
     * Log levels, with the priorities of {@link Log}.
     */
    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), ASSERT(Log.ASSERT);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        /**
         * Check whether this level is as fine as or finer than the given one.
         *
         * @param level Level to compare with.
         * @return Whether messages of the given level are logged at this level.
         */
        public boolean isAtLeast(Level level) {
            return priority <= level.priority;
        }
    }

    private Logger() {
    }
}
