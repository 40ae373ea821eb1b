/*
 * Packs seven PreloadRequest predicates into one class. The index b, fixed at construction, picks
 * which DefaultPreloadManager static helper apply calls, and c is the status captured with it.
 * Each helper gets the captured status first and the tested status second.
 */
package androidx.media3.exoplayer.source.preload;

import unnamed.PreloadRequest;

public final class b implements PreloadRequest {
    public final int b;
    public final DefaultPreloadManager.PreloadStatus c;

    public b(DefaultPreloadManager.PreloadStatus preloadStatus, int i) {
        this.b = i;
        this.c = preloadStatus;
    }

    @Override
    public final boolean apply(Object obj) {
        // Indexes 0 to 2 go to PreCacheHelperListener and 3 to 5 go to PreloadMediaSourceControl;
        // 6 and any other value reach the default branch. The cast throws ClassCastException if
        // obj is not a PreloadStatus.
        switch (this.b) {
            case 0:
                return DefaultPreloadManager.PreCacheHelperListener.c(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 1:
                return DefaultPreloadManager.PreCacheHelperListener.b(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 2:
                return DefaultPreloadManager.PreCacheHelperListener.a(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 3:
                return DefaultPreloadManager.PreloadMediaSourceControl.c(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 4:
                return DefaultPreloadManager.PreloadMediaSourceControl.d(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            case 5:
                return DefaultPreloadManager.PreloadMediaSourceControl.b(this.c, (DefaultPreloadManager.PreloadStatus) obj);
            default:
                return DefaultPreloadManager.PreloadMediaSourceControl.f(this.c, (DefaultPreloadManager.PreloadStatus) obj);
        }
    }
}
