/*
 * MapFunction that turns a Bundle into a result by passing the stored index and the Bundle to
 * Timeline.a for kind 0, or to Timeline.b for any other kind.
 */
package unnamed;

import android.os.Bundle;

import androidx.media3.common.Timeline;

public final class TimelineBundleCreator implements MapFunction {

    public final int kind;
    public final int index;

    /**
     * The index comes first in the argument order, then the kind.
     */
    public TimelineBundleCreator(int index, int kind) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final Object apply(Object object) {
        switch (kind) {
            case 0:
                return Timeline.a(index, (Bundle) object);

            default:
                return Timeline.b(index, (Bundle) object);

        }
    }
}
