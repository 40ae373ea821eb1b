/*
 * Base for a coroutine context element that acts as its own one-entry context. It stores the key
 * it is filed under, and fold calls the operation once with this element. Lookup and removal by
 * key are handed to CoroutineOps, and merging with another context is handed to ContextMerger.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements CoroutineElement {
    private final ContextKey key;

    public AbstractContextElement(ContextKey contextKey) {
        this.key = contextKey;
    }

    @Override // unnamed.CoroutineElement
    public <R> R fold(R initial, Function2 operation) {
        KotlinChecks.checkNotNull(operation, "operation");
        return (R) operation.invoke(initial, this);
    }

    @Override // unnamed.CoroutineElement
    public <E extends CoroutineElement> E get(ContextKey contextKey) {
        return (E) CoroutineOps.getElement(this, contextKey);
    }

    @Override // unnamed.CoroutineElement
    public ContextKey getKey() {
        return this.key;
    }

    @Override // unnamed.CoroutineElement
    public CoroutineContext minusKey(ContextKey contextKey) {
        return CoroutineOps.minusKey(this, contextKey);
    }

    @Override // unnamed.CoroutineElement
    public CoroutineContext plus(CoroutineContext context) {
        KotlinChecks.checkNotNull(context, "context");
        return ContextMerger.plus(this, context);
    }
}
