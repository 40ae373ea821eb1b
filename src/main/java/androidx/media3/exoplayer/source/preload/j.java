/*
 * A Runnable carrying a PreloadMediaPeriodCallback and the MediaPeriod it concerns. This lets one
 * of two callback methods be invoked later, on whichever thread runs it.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaPeriod;

public final class j implements Runnable {
    public final PreloadMediaSource.PreloadMediaPeriodCallback c;
    public final MediaPeriod d;
    public final int b;

    public j(PreloadMediaSource.PreloadMediaPeriodCallback preloadMediaPeriodCallback, MediaPeriod mediaPeriod, int i) {
        this.b = i;
        this.c = preloadMediaPeriodCallback;
        this.d = mediaPeriod;
    }

    @Override
    public final void run() {
        // Index 0 calls c; every other index calls a, both with the same callback and period.
        switch (this.b) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.c(this.c, this.d);
                return;
            default:
                PreloadMediaSource.PreloadMediaPeriodCallback.a(this.c, this.d);
                return;
        }
    }
}
