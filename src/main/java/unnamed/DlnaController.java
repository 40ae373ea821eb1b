/*
 * Drives one UPnP AVTransport control URL over SOAP: cast sends SetAVTransportURI then Play on
 * GlobalExecutors and, if both succeed, schedules a StatusPollTask on a dedicated HandlerThread
 * three seconds later. polling is the shared flag between cast, stop and the polling task, and
 * stop also quits the poll thread. soap is the single HTTP path for every action, including the
 * GetTransportInfo query that queryTransportState decodes with DlnaScanner.tagText. cast must run
 * before any poll, since it creates the poll thread and pollHandler.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.cydanix.app.GlobalExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Casts a URL to one renderer's AVTransport service by SOAP, then polls its transport state
 * through StatusPollTask until the renderer stops.
 */
public final class DlnaController {
    public final String controlUrl;
    /**
     * Volatile because cast sets it on an executor thread while stop and the poll task read or
     * clear it on other threads.
     */
    public volatile boolean polling;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Handler pollHandler;
    private HandlerThread pollThread;

    public DlnaController(String controlUrl) {
        this.controlUrl = controlUrl;
    }

    /** Sends SetAVTransportURI and Play off the UI thread, then polls every 3 s. */
    public void cast(String url, CastCallback cb) {
        // The poll thread is created once and reused by later casts until stop quits it; after
        // stop the next cast starts a new one.
        if (this.pollThread == null) {
            this.pollThread = new HandlerThread("DlnaPoll");
            this.pollThread.start();
            this.pollHandler = new Handler(this.pollThread.getLooper());
        }
        // Network I/O must stay off the caller's thread, which for a route controller is the main
        // thread.
        GlobalExecutors.submit(() -> {
            try {
                soap(this.controlUrl, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + xmlEscape(url)
                        + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
                soap(this.controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                // Set only after both SOAP calls return without throwing, so a failed cast never
                // starts polling.
                this.polling = true;
                // After stop() the looper has quit and this post is dropped.
                this.pollHandler.postDelayed(new StatusPollTask(this, cb, 0), 3000L);
            } catch (IOException e) {
                // On failure nothing is scheduled and cb is never called.
                Log.w("DlnaController", "cast failed: " + e.getMessage());
            }
        });
    }

    /**
     * Clearing the flag first lets a poll already scheduled see that it should end; quit then
     * drops any posts still queued.
     */
    public void stop() {
        this.polling = false;
        if (this.pollThread != null) {
            this.pollThread.quit();
            this.pollThread = null;
        }
    }

    /** CurrentTransportState from GetTransportInfo, or null when the reply has none. */
    public static String queryTransportState(DlnaController controller, String controlUrl) throws IOException {
        // The reply is the full SOAP envelope; tagText pulls the first CurrentTransportState
        // element from it, so a reply without that element gives null.
        String reply = soap(controlUrl, "GetTransportInfo", "<InstanceID>0</InstanceID>");
        return DlnaScanner.tagText(reply, "CurrentTransportState");
    }

    /** POSTs one AVTransport action and returns the reply body; an HTTP error throws. */
    static String soap(String controlUrl, String action, String args) throws IOException {
        // Builds the envelope around action and args; args must already be XML, so any text values
        // inside it need xmlEscape first, as cast does for the URL.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION header names the same service and action as the body, in double quotes as
        // UPnP control expects.
        conn.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        int code = conn.getResponseCode();
        // Redirects and errors alike count as failure; a renderer's SOAP fault, usually sent as
        // HTTP 500, ends up as this IOException.
        if (code >= 300) {
            throw new IOException(action + " got HTTP " + code);
        }
        InputStream in = conn.getInputStream();
        try {
            // The \A delimiter makes the whole stream one token; an empty body has no token, hence
            // the "" fallback.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }

    /**
     * & is replaced first so the & of entities added afterwards is not escaped again; for example
     * a&b<c becomes a&amp;b&lt;c.
     */
    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
