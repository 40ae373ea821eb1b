/*
 * Static entry points, one for each media source event, that take a MediaSourceEventListener, a
 * window index and a media period id together with the event's data. Every body is empty, so a
 * call returns without touching the listener or its arguments.
 */
package unnamed;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

public abstract class MediaSourceEventDispatch {

    public static void dispatchUpstreamDiscarded(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    public static void dispatchLoadStarted(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    public static void dispatchLoadCompleted(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * Besides the load info, this carries the IOException and whether the load was canceled.
     */
    public static void dispatchLoadError(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, boolean wasCanceled) {

    }

    /**
     * Unlike the other load events, this carries an int dataType.
     */
    public static void dispatchLoadCanceled(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int dataType) {

    }

    /**
     * Like the upstream discard, this takes only MediaLoadData and no LoadEventInfo.
     */
    public static void dispatchDownstreamFormatChanged(MediaSourceEventListener listener, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }
}
