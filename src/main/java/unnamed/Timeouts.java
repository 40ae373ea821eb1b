/*
 * Converts a duration in any TimeUnit to milliseconds and casts the result to int.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class Timeouts {
    public static int toMillis(long duration, TimeUnit unit) {
        return (int) unit.toMillis(duration);
    }
}
