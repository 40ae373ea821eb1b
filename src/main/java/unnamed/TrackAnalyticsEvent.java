/*
 * Serves as either a ListenerSet.Event or a DefaultTrackSelector.TrackInfo.Factory, and reads its
 * three untyped fields differently for each role. As an event, invoke treats context as EventTime,
 * loadInfo as LoadEventInfo and loadData as MediaLoadData, and passes them with the listener to
 * DefaultAnalyticsCollector.t for kind 0 or Z otherwise. As a factory, create treats context as
 * Parameters and the other two fields as Strings for DefaultTrackSelector.g.
 */
package unnamed;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.List;

public final class TrackAnalyticsEvent implements ListenerSet.Event, DefaultTrackSelector.TrackInfo.Factory {

    public final int kind;

    public final Object context;
    public final Object loadInfo;
    public final Object loadData;

    public TrackAnalyticsEvent(Object context, Object loadInfo, Object loadData, int kind) {
        this.kind = kind;
        this.context = context;
        this.loadInfo = loadInfo;
        this.loadData = loadData;
    }

    @Override
    public List create(int rendererIndex, TrackGroup trackGroup, int[] formatSupport) {
        // The kind is ignored here. An instance built for the event role fails this String cast
        // with ClassCastException.
        String loadInfoText = (String) this.loadInfo;
        String loadDataText = (String) this.loadData;
        return DefaultTrackSelector.g((DefaultTrackSelector.Parameters) this.context, loadInfoText, loadDataText,
                rendererIndex, trackGroup, formatSupport);
    }

    @Override
    public void invoke(Object listenerObject) {
        switch (kind) {
            case 0:
                MediaLoadData mediaLoadData = (MediaLoadData) this.loadData;
                AnalyticsListener listener = (AnalyticsListener) listenerObject;
                // The listener is passed last, after the stored event time, load info and load
                // data.
                DefaultAnalyticsCollector.t((AnalyticsListener.EventTime) this.context, (LoadEventInfo) this.loadInfo,
                        mediaLoadData, listener);
                break;

            default:
                mediaLoadData = (MediaLoadData) this.loadData;
                listener = (AnalyticsListener) listenerObject;
                DefaultAnalyticsCollector.Z((AnalyticsListener.EventTime) this.context, (LoadEventInfo) this.loadInfo,
                        mediaLoadData, listener);
                break;
        }
    }

}
