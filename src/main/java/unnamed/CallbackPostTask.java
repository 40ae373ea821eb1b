package unnamed;

/** Tells a CastCallback on the main thread that the cast ended; variant selects the caller. */
public final class CallbackPostTask implements Runnable {
    public final CastCallback callback;
    public final int variant;

    public CallbackPostTask(CastCallback callback, int variant) {
        this.callback = callback;
        this.variant = variant;
    }

    @Override
    public final void run() {
        // Variants 0 and 1 both report the stop; any other variant ignores the run.
        switch (this.variant) {
            case 0:
            case 1:
                this.callback.onCastStopped();
                return;
            default:
                return;
        }
    }
}
