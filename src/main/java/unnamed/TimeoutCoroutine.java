/*
 * Timeout job bound to a parent's context with a fixed limit of 10000 ms. run cancels it with a
 * TimeoutError naming that limit, and describeTimeout appends the limit to the base description.
 */
package unnamed;

public final class TimeoutCoroutine extends TimeoutBase implements Runnable {
    public final long timeoutMillis;

    @Override // unnamed.TimeoutBase
    public final String describeTimeout() {
        return super.describeTimeout() + "(timeMillis=" + this.timeoutMillis + ")";
    }

    public TimeoutCoroutine(ParentJob parentJob) {
        super(parentJob, parentJob.getContext());
        this.timeoutMillis = 10000L;
    }

    @Override // java.lang.Runnable
    public final void run() {
        cancelWithCause(new TimeoutError("Timed out waiting for " + this.timeoutMillis + " ms", this));
    }
}
