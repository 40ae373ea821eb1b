/*
 * A media route service that hands out a new CastRouteProvider, built with this service, each time
 * a provider is requested.
 */
package com.cydanix.app;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;

import unnamed.CastRouteProvider;

public class CastRouteProviderService extends MediaRouteProviderService {
    @Override
    public final MediaRouteProvider onCreateMediaRouteProvider() {
        return new CastRouteProvider(this);
    }
}
