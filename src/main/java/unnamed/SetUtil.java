/*
 * Copies a list into an insertion-ordered set, keeping only each value's first occurrence.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SetUtil {
    public static <T> Set<T> toSet(List<T> list) {
        return new LinkedHashSet<T>(list);
    }
}
