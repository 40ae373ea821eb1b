/*
 * Builds a spliterator over a collection that reports itself immutable, non-null and ordered;
 * Spliterators also adds SIZED and SUBSIZED.
 */
package unnamed;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class SpliteratorHelper {
    public static Spliterator toSpliterator(Collection collection) {
        return Spliterators.spliterator(collection,
                Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
    }
}
