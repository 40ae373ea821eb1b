/*
 * Runnable that carries a target and a timestamp so the call can run later. Kind 0 passes both to
 * AudioRendererEventListener.EventDispatcher.f, and any other kind passes them to
 * PreloadMediaSource.e. The target must match that kind's type, or the cast throws
 * ClassCastException.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.source.preload.PreloadMediaSource;

public final class DispatchTask implements Runnable {

    public final int kind;

    public final Object target;
    public final long timestamp;

    public DispatchTask(Object target, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioRendererEventListener.EventDispatcher.f((AudioRendererEventListener.EventDispatcher) target, timestamp);
                break;

            default:
                PreloadMediaSource.e((PreloadMediaSource) target, timestamp);
                break;
        }
    }
}
