/*
 * Static helpers for androidx Predicate. They build negated, or-combined, and-combined and
 * equality predicates, and provide the static tests those combinations evaluate.
 */
package unnamed;

import androidx.core.util.Predicate;

import java.util.Objects;

public abstract class PredicateUtils {

    public static Predicate negate(Predicate predicate) {
        Objects.requireNonNull(predicate);
        return predicate.negate();
    }

    /**
     * Only p2 is null-checked here; a null p1 is not caught at build time.
     */
    public static Predicate or(Predicate p1, Predicate p2) {
        Objects.requireNonNull(p2);
        return new CombinedPredicate(p1, p2, 0);
    }

    public static boolean testOr(Predicate p1, Predicate p2, Object obj) {
        // Short-circuits, so p2 runs only when p1 is false.
        return p1.test(obj) || p2.test(obj);
    }

    public static Predicate and(Predicate p1, Predicate p2) {
        Objects.requireNonNull(p2);
        return new CombinedPredicate(p1, p2, 1);
    }

    public static boolean testAnd(Predicate p1, Predicate p2, Object obj) {
        // Short-circuits, so p2 runs only when p1 is true.
        return p1.test(obj) && p2.test(obj);
    }

    public static Predicate negateWrapper(Predicate predicate) {
        return new ValuePredicate(2, predicate);
    }

    public static boolean testNot(Predicate predicate, Object obj) {
        return !predicate.test(obj);
    }

    public static Predicate equalTo(Object obj) {
        // Null gets its own predicate because isEqual calls obj.equals and needs a non-null
        // receiver.
        return obj == null ? new IndexedPredicate(11) : new ValuePredicate(1, obj);
    }

    public static boolean isEqual(Object obj, Object obj2) {
        return obj.equals(obj2);
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

}
