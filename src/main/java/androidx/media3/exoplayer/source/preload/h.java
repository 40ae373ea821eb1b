/*
 * A Runnable that, when run, passes the stored ReleasableExecutorSupplier to one of its two static
 * methods, chosen by b.
 */
package androidx.media3.exoplayer.source.preload;

public final class h implements Runnable {
    public final PreCacheHelper.ReleasableExecutorSupplier c;
    public final int b;

    public h(PreCacheHelper.ReleasableExecutorSupplier releasableExecutorSupplier, int i) {
        this.b = i;
        this.c = releasableExecutorSupplier;
    }

    @Override
    public final void run() {
        // Index 0 calls b; every other index calls a.
        switch (this.b) {
            case 0:
                PreCacheHelper.ReleasableExecutorSupplier.b(this.c);
                return;
            default:
                PreCacheHelper.ReleasableExecutorSupplier.a(this.c);
                return;
        }
    }
}
