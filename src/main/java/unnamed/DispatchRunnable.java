/*
 * Packs several small jobs into one Runnable, with the integer kind choosing which job run()
 * performs on the stored target and argument, so one class can be posted to handlers or executors
 * for many purposes. The jobs are: forwarding to activity callbacks, polling a DLNA renderer's
 * transport state every 3 seconds until playback ends, logging or reporting found devices,
 * answering one HTTP request for a local HLS relay, and downloading, caching and showing an image.
 * Image loading uses two kinds: kind 18 does the network and cache work, then posts a kind 19
 * instance that sets the bitmap on the main handler.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydanix.app.DetailActivity;
import com.cydanix.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.List;

public final class DispatchRunnable implements Runnable {
    /**
     * Payload whose type depends on kind, such as a callback, socket, bitmap or view; run() casts
     * it without checking.
     */
    public final Object argument;
    public final int kind;
    /**
     * Object the job acts on; a kind paired with the wrong target type fails with
     * ClassCastException in run().
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // A kind not listed here makes run() return without doing anything.
        switch (this.kind) {
            case 6:
                DetailActivity.handleError((DetailActivity) this.target, (Exception) this.argument);
                return;
            case 7:
                DetailActivity.handleResult((DetailActivity) this.target, (String) this.argument);
                return;
            // Kinds 8 and 9 run the same polling loop and differ only in the value (0 or 1) handed
            // to CallbackPostTask when playback ends.
            case 8:
                CastCallback callback = (CastCallback) this.argument;
                StatusPollTask pollTask = (StatusPollTask) this.target;
                DlnaController controller = pollTask.controller;
                // Once polling is false, the task stops re-posting itself, which ends the loop.
                if (controller.polling) {
                    try {
                        String state = DlnaController.queryTransportState(controller, controller.controlUrl);
                        // An ended or empty transport stops polling and notifies the callback on
                        // the main handler; any other state, or an exception from the query, falls
                        // through and the task is polled again.
                        if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
                            controller.polling = false;
                            controller.mainHandler.post(new CallbackPostTask(callback, 0));
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    // Checked again because the flag may have been cleared while the query ran; in
                    // that case the task is not re-queued.
                    if (controller.polling) {
                        // Re-posts this same task, so one query runs every 3000 ms on pollHandler
                        // while polling stays true.
                        controller.pollHandler.postDelayed(pollTask, 3000L);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                CastCallback callback2 = (CastCallback) this.argument;
                StatusPollTask pollTask2 = (StatusPollTask) this.target;
                DlnaController controller2 = pollTask2.controller;
                if (controller2.polling) {
                    try {
                        String state = DlnaController.queryTransportState(controller2, controller2.controlUrl);
                        if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
                            controller2.polling = false;
                            controller2.mainHandler.post(new CallbackPostTask(callback2, 1));
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    if (controller2.polling) {
                        controller2.pollHandler.postDelayed(pollTask2, 3000L);
                        return;
                    }
                    return;
                }
                return;
            case 10:
                DlnaDevice device = (DlnaDevice) this.argument;
                Log.i("PlayerActivity", "DLNA device found: " + device.name + " @ " + device.location);
                return;
            case 11:
                DlnaScanner.notifyDevicesFound((DeviceFoundCallback) this.target, (List) this.argument);
                return;
            case 17:
                Socket socket = (Socket) this.argument;
                HlsRelayServer server = (HlsRelayServer) this.target;
                try {
                    // A 30-second read timeout keeps a silent client from holding the connection
                    // open forever; the resulting exception closes the socket in the catch below.
                    socket.setSoTimeout(30000);
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    String requestLine = HlsRelayServer.readLine(in);
                    if (requestLine == null || requestLine.isEmpty()) {
                        socket.close();
                        return;
                    }
                    // For "GET /seg/xyz HTTP/1.1", parts[0] is "GET" and parts[1] is "/seg/xyz"; a
                    // line with no space is rejected.
                    String[] parts = requestLine.split(" ");
                    if (parts.length < 2) {
                        socket.close();
                        return;
                    }
                    String method = parts[0];
                    String path = parts[1];
                    // skip the request headers up to the blank line
                    while (!HlsRelayServer.readLine(in).isEmpty()) {
                    }
                    // Any method other than GET gets the same 404 reply as an unknown path.
                    if (!"GET".equals(method)) {
                        byte[] notFound = "Not Found".getBytes("UTF-8");
                        HlsRelayServer.writeResponseHeader(out, 404, "text/plain", notFound.length);
                        out.write(notFound);
                    } else if (path.startsWith("/m3u8/")) {
                        String encoded = path.substring("/m3u8/".length());
                        // The remainder of the path is URL-safe Base64 with no line wrapping,
                        // decoded as UTF-8 and handed to the server; a decode error reaches the
                        // catch and just closes the socket.
                        server.servePlaylist(out, new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
                    } else if (path.startsWith("/seg/")) {
                        String encoded2 = path.substring("/seg/".length());
                        server.serveSegment(out, new String(Base64.decode(encoded2, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
                    } else {
                        byte[] notFound2 = "Not Found".getBytes("UTF-8");
                        HlsRelayServer.writeResponseHeader(out, 404, "text/plain", notFound2.length);
                        out.write(notFound2);
                    }
                    out.flush();
                    socket.close();
                    return;
                } catch (Exception ignored2) {
                    try {
                        socket.close();
                        return;
                    } catch (Exception ignored3) {
                        return;
                    }
                }
            case 18:
                String url = (String) this.target;
                ImageView view = (ImageView) this.argument;
                try {
                    // Both timeouts are 8 seconds, so a stalled host makes the load fail quietly
                    // instead of blocking this worker.
                    HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                    conn.setConnectTimeout(8_000);
                    conn.setReadTimeout(8_000);
                    InputStream in2 = conn.getInputStream();
                    Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in2);
                    in2.close();
                    // A response that does not decode as a bitmap leaves the view untouched and is
                    // not cached.
                    if (bmp != null) {
                        ImageBinder.memoryCache.put(url, bmp);
                        if (ImageBinder.diskCacheDir != null) {
                            try {
                                // The file name is the hex of the URL's hash code, for example -1
                                // gives "ffffffff", so URLs with equal hashes share a file.
                                String key = Integer.toHexString(url.hashCode());
                                File f = new File(ImageBinder.diskCacheDir, key);
                                FileOutputStream fos = new FileOutputStream(f);
                                // Stored as WEBP at quality 70; a disk error is swallowed, and the
                                // memory cache plus display still go ahead.
                                bmp.compress(Bitmap.CompressFormat.WEBP, 70, fos);
                                fos.close();
                                ImageBinder.trimDiskCache();
                            } catch (Exception ignored4) {
                            }
                        }
                        // The bitmap is handed to a kind 19 task on the main handler because
                        // Android views may only be changed on the UI thread.
                        ImageBinder.mainHandler.post(new DispatchRunnable(19, view, bmp));
                    }
                    return;
                } catch (Exception ignored5) {
                    return;
                }
            case 19:
                ((ImageView) this.target).setImageBitmap((Bitmap) this.argument);
                return;
            case 21:
                MainActivity.loadGbookInBackground((MainActivity) this.target, (ProgressBar) this.argument);
                return;
            case 22:
                MainActivity.updateTextView((MainActivity) this.target, (TextView) this.argument);
                return;
        }
    }
}
