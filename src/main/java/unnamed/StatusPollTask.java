/*
 * Variant 0 runs DispatchRunnable 8 and any other value runs DispatchRunnable 9. It calls run()
 * directly on the current thread and passes this task, so the runnable can reach controller and
 * callback.
 */
package unnamed;

/** One poll of the renderer's transport state; DispatchRunnable 8 and 9 hold the logic. */
public final class StatusPollTask implements Runnable {
    public final DlnaController controller;
    public final CastCallback callback;
    public final int variant;

    public StatusPollTask(DlnaController controller, CastCallback callback, int variant) {
        this.controller = controller;
        this.callback = callback;
        this.variant = variant;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                new DispatchRunnable(8, this, this.callback).run();
                return;
            default:
                new DispatchRunnable(9, this, this.callback).run();
                return;
        }
    }
}
