/*
 * Live view of a collection whose iterator yields each element passed through a MapFunction. Size,
 * isEmpty and clear go straight to the delegate, so changes on either side show through. Other
 * AbstractCollection methods, such as contains, run through the transforming iterator.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class TransformingCollection extends AbstractCollection {

    public final Collection delegate;
    public final MapFunction transform;

    public TransformingCollection(Collection delegate, EntryMapper transform) {
        // Throws NullPointerException at construction if the delegate is null; the transform is
        // not checked here.
        delegate.getClass();
        this.delegate = delegate;
        this.transform = transform;
    }

    @Override
    public final void clear() {
        delegate.clear();
    }

    @Override
    public final boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        Iterator baseIterator = delegate.iterator();
        final MapFunction currentTransform = transform;
        // A null transform fails here, when iteration begins.
        currentTransform.getClass();
        return new TransformingIterator(baseIterator, currentTransform);
    }

    @Override
    public final int size() {
        return delegate.size();
    }
}
