/*
 * Factories for Media3 SimpleBasePlayer position suppliers. fixedPosition wraps a value in
 * ElapsedPositionSupplier, and extrapolatedPosition advances a start position by elapsed real time
 * scaled by a speed factor.
 */
package unnamed;

import android.os.SystemClock;

import androidx.media3.common.SimpleBasePlayer;

public abstract class PositionSuppliers {
    static {
        SimpleBasePlayer.PositionSupplier positionSupplier = SimpleBasePlayer.PositionSupplier.ZERO;
    }

    public static SimpleBasePlayer.PositionSupplier fixedPosition(long j) {
        return new ElapsedPositionSupplier(j);
    }

    public static SimpleBasePlayer.PositionSupplier extrapolatedPosition(final long j, final float f) {
        // The baseline is taken when the supplier is created, not on first get: with j=5000 and
        // f=1.5, a read 2000 ms later gives 5000 + 3000 = 8000.
        final long jElapsedRealtime = SystemClock.elapsedRealtime();
        return new SimpleBasePlayer.PositionSupplier() {
            @Override // androidx.media3.common.SimpleBasePlayer.PositionSupplier
            public final long get() {
                // The scaled elapsed time is cast to long, dropping any fraction of a millisecond.
                return PositionSuppliers.positionOf(j) + ((long) ((SystemClock.elapsedRealtime() - jElapsedRealtime) * f));
            }
        };
    }

    public static long positionOf(long j) {
        return j;
    }
}
