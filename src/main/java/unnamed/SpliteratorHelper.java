package unnamed;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class SpliteratorHelper {
    /**
     * 1296 is the characteristics bit set passed through to Spliterators.spliterator.
     */
    public static Spliterator toSpliterator(Collection collection) {
        return Spliterators.spliterator(collection, 1296);
    }
}
