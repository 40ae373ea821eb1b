/*
 * A PreloadRequest whose index b picks one of two PreloadMediaSourceControl tests, each applied to
 * the given status alone.
 */
package androidx.media3.exoplayer.source.preload;

import unnamed.PreloadRequest;

public final class c implements PreloadRequest {
    public final int b;

    public c(int i) {
        this.b = i;
    }

    @Override // unnamed.PreloadRequest
    public final boolean apply(Object obj) {
        // Only 0 selects g; every other index selects a.
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.PreloadMediaSourceControl.g((DefaultPreloadManager.PreloadStatus) obj);
            default:
                return DefaultPreloadManager.PreloadMediaSourceControl.a((DefaultPreloadManager.PreloadStatus) obj);
        }
    }
}
