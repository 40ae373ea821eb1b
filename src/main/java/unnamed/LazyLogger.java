/*
 * Creates the class's java.util.logging Logger on first use with double-checked locking. The
 * volatile read skips the lock once the logger is set.
 */
package unnamed;

import java.util.logging.Logger;

public final class LazyLogger {

    public final String loggerName;
    public final Object lock = new Object();

    public volatile Logger logger;

    public LazyLogger(Class clazz) {
        loggerName = clazz.getName();
    }

    public final Logger getLogger() {
        Logger localLogger = logger;
        if (localLogger != null)
            return localLogger;
        synchronized (lock) {
            // The value is read again under the lock so that two racing threads create it only
            // once.
            localLogger = logger;
            if (localLogger == null)
                logger = localLogger = Logger.getLogger(loggerName);
            return localLogger;
        }
    }
}
