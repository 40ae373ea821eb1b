/*
 * Defers one of three DownloadCallback static calls until the Runnable runs, passing it the stored
 * callback c and the payload d.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.util.Consumer;

public final class g implements Runnable {
    public final PreCacheHelper.DownloadCallback c;
    public final Object d;
    public final int b;

    public g(PreCacheHelper.DownloadCallback downloadCallback, Object obj, int i) {
        this.b = i;
        this.c = downloadCallback;
        this.d = obj;
    }

    @Override
    public final void run() {
        // d must be a Task for indexes 0 and 1 and a Consumer for any other index; a mismatch
        // shows up only as a ClassCastException when run executes.
        switch (this.b) {
            case 0:
                PreCacheHelper.DownloadCallback.d(this.c, (PreCacheHelper.Task) this.d);
                return;
            case 1:
                PreCacheHelper.DownloadCallback.g(this.c, (PreCacheHelper.Task) this.d);
                return;
            default:
                PreCacheHelper.DownloadCallback.b(this.c, (Consumer) this.d);
                return;
        }
    }
}
