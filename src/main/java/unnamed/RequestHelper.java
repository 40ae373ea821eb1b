/*
 * Static one-call wrappers around platform APIs. The UrlRequest.Builder methods allow a direct
 * executor and set upload data, the HTTP method and headers, including Range. The others create a
 * SurfaceSyncGroup and make a SurfaceView's surface follow window attachment. Each builder method
 * changes the builder it is given.
 */
package unnamed;

import android.net.http.UploadDataProvider;
import android.net.http.UrlRequest;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import java.util.concurrent.Executor;

public abstract class RequestHelper {
    public static UrlRequest.Builder allowDirectExecutor(UrlRequest.Builder builder) {
        return builder.setDirectExecutorAllowed(true);
    }

    public static SurfaceSyncGroup newSurfaceSyncGroup() {
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }

    public static void setUploadProvider(UrlRequest.Builder builder, UploadDataProvider uploadDataProvider, Executor executor) {
        builder.setUploadDataProvider(uploadDataProvider, executor);
    }

    public static void setRequestMethod(UrlRequest.Builder builder, String method) {
        builder.setHttpMethod(method);
    }

    public static void addRequestHeader(UrlRequest.Builder builder, String name, String value) {
        builder.addHeader(name, value);
    }

    public static void useSurfaceLifecycle(SurfaceView surfaceView) {
        // The surface then follows the view's attachment to the window rather than its visibility.
        surfaceView.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
    }

    public static void setRangeHeader(UrlRequest.Builder builder, String range) {
        builder.addHeader("Range", range);
    }
}
