/*
 * Turns DLNA scan results into remote-playback media routes and plays intent URIs on the chosen
 * renderer. A discovery request starts a DlnaScanner whose callback, publish, rebuilds the route
 * list and the routeId-to-device map. onCreateRouteController later looks a device up in that map
 * and hands back a controller whose ACTION_PLAY request starts a fresh DlnaController cast.
 * Releasing the controller, or replacing it with a later play, stops the previous cast's polling.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes the DLNA renderers a scan finds as remote-playback routes; a route's ACTION_PLAY
 * casts the intent's URI to that renderer.
 */
public final class CastRouteProvider extends MediaRouteProvider {
    /**
     * Keyed by route id, which equals DlnaDevice.name; publish refills it on each scan result.
     */
    private final Map<String, DlnaDevice> devices = new HashMap<>();
    /**
     * Null until the first non-null discovery request.
     */
    private DlnaScanner scanner;

    public CastRouteProvider(Context context) {
        super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // A null request means nobody wants routes now, so scanning stops; the published routes
        // stay as they are.
        if (request == null) {
            if (this.scanner != null) this.scanner.stop();
            return;
        }
        // A new scanner is made only when none exists or the old one was stopped, so repeated
        // requests during a scan don't start a second one.
        if (this.scanner == null || !this.scanner.scanning) {
            this.scanner = new DlnaScanner(getContext());
            this.scanner.start(this::publish);
        }
    }

    /** Runs on the main thread (DispatchRunnable 11). */
    private void publish(List<DlnaDevice> found) {
        // Every publish builds a full new descriptor, so a renderer missing from the latest scan
        // disappears from the routes.
        MediaRouteProviderDescriptor.Builder provider = new MediaRouteProviderDescriptor.Builder();
        // Clearing first keeps the map in step with the descriptor below; a route id from an older
        // scan then gets no controller.
        this.devices.clear();
        for (DlnaDevice device : found) {
            this.devices.put(device.name, device);
            // Each route accepts only remote-playback ACTION_PLAY with an http or https URI,
            // matching what onControlRequest handles.
            IntentFilter filter = new IntentFilter();
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            filter.addAction(MediaControlIntent.ACTION_PLAY);
            filter.addDataScheme("http");
            filter.addDataScheme("https");
            // The friendly name is the route's display name when the description gave one,
            // otherwise the id (USN or location) is shown.
            provider.addRoute(new MediaRouteDescriptor.Builder(device.name, device.label != null ? device.label : device.name)
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                    .build());
        }
        // Replaces the provider's whole route set in one step.
        setDescriptor(provider.build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // An id not in the latest scan yields no controller.
        DlnaDevice device = this.devices.get(routeId);
        if (device == null) return null;
        return new RouteController() {
            private DlnaController controller;

            @Override
            public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
                // Anything other than a play with a URI is left unhandled so the router can report
                // it unsupported.
                if (!MediaControlIntent.ACTION_PLAY.equals(intent.getAction()) || intent.getData() == null) {
                    return false;
                }
                // Only one cast per route controller: the previous one's polling is stopped before
                // the new one starts.
                if (this.controller != null) this.controller.stop();
                this.controller = new DlnaController(device.controlUrl);
                this.controller.cast(intent.getData().toString(), () -> Log.i("CastRouteProvider", "cast stopped on " + device.label));
                // The result is reported right away with an empty bundle; the SOAP calls in cast
                // run later on another thread, so success here does not mean the renderer accepted
                // the URL.
                if (callback != null) callback.onResult(new Bundle());
                return true;
            }

            @Override
            public void onRelease() {
                // Without this, the poll thread of the last cast would keep running after the
                // route is released.
                if (this.controller != null) this.controller.stop();
            }
        };
    }
}
