/*
 * Overrides BaseFuture's listener, cancel, get and done methods as final methods that delegate to
 * the superclass unchanged, and tags the type with TrustedFutureMarker.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ListenableFutureBase extends BaseFuture implements TrustedFutureMarker {

    @Override
    public final void addListener(Runnable listener, Executor executor) {
        super.addListener(listener, executor);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public final Object get() throws InterruptedException {
        return super.get();
    }

    @Override
    public final boolean isCancelled() {
        // Cancellation is decided only by the type of the stored value, with no lock or wait: the
        // future is cancelled exactly when that value is a CancellationState.
        return this.value instanceof CancellationState;
    }

    @Override
    public final boolean isDone() {
        return super.isDone();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return super.get(timeout, unit);
    }
}
