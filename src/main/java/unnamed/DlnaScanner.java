/*
 * Finds UPnP media renderers on the local network by SSDP and gathers what casting needs from
 * each. The scan loop, run by BackgroundTask 5 on GlobalExecutors, uses createSocket and
 * sendSearchRequest, turns each reply into a DlnaDevice with parseResponse, and fills it in with
 * fetchDescription and applyDescription. The shared state is the socket, the multicast lock and
 * the volatile scanning flag, which start sets and stop clears; releaseResources closes the socket
 * and frees the lock. notifyDevicesFound keeps only renderers with a control URL before calling
 * back.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.cydanix.app.ApiClient;
import com.cydanix.app.GlobalExecutors;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSDP scan for DLNA media renderers; BackgroundTask 5 runs the scan loop with these members and
 * DispatchRunnable 11 hands the result over on the main thread.
 */
public final class DlnaScanner {
    /** Where M-SEARCH goes; the start and the tests point it at 127.0.0.1. */
    public static volatile String searchAddress = "239.255.255.250";

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WifiManager.MulticastLock multicastLock;
    public MulticastSocket socket;
    /**
     * Volatile because stop is called from the main thread while the loop on the executor thread
     * reads it.
     */
    public volatile boolean scanning;

    public DlnaScanner(Context context) {
        this.context = context;
    }

    public void start(DeviceFoundCallback cb) {
        this.scanning = true;
        // Each start gets its own empty set for the loop to use and calls cb through this
        // scanner's handler.
        GlobalExecutors.submit(new BackgroundTask(this, new HashSet(), cb, 5));
    }

    /**
     * Only clears the flag; the socket and lock are released when the loop sees it.
     */
    public void stop() {
        this.scanning = false;
    }

    public static MulticastSocket createSocket() throws IOException {
        // Port 0 takes any free local port; replies come back to it by unicast.
        MulticastSocket socket = new MulticastSocket(0);
        // receive wakes every second so the scan loop can check its deadline
        socket.setSoTimeout(1000);
        // Limits how many router hops the multicast search may cross.
        socket.setTimeToLive(4);
        return socket;
    }

    public static void sendSearchRequest(MulticastSocket socket, InetAddress address) throws IOException {
        // MX 3 lets renderers delay their reply by up to three seconds, and ST asks only for
        // MediaRenderer devices; HOST repeats the target address, which is the multicast group
        // unless searchAddress was changed.
        String msg = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address.getHostAddress() + ":1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
        byte[] data = msg.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, address, 1900));
    }

    /** Reads an SSDP reply; null unless it is an HTTP 200 with a LOCATION header. */
    public static DlnaDevice parseResponse(String response) {
        String[] lines = response.split("\r?\n");
        // A status line such as HTTP/1.1 200 OK splits into HTTP/1.1, 200 and OK; an empty reply
        // gives one empty part and is rejected below.
        String[] status = lines[0].trim().split(" ");
        // NOTIFY announcements and error replies fail this check and yield null.
        if (!status[0].startsWith("HTTP/") || status.length < 2 || !"200".equals(status[1])) {
            return null;
        }
        String location = null, usn = null, st = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Skips the status line and any line with no header name before its colon.
            if (colon <= 0) continue;
            // Header names are compared in upper case, so Location and LOCATION both match.
            String key = line.substring(0, colon).trim().toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("LOCATION")) location = value;
            else if (key.equals("USN")) usn = value;
            else if (key.equals("ST")) st = value;
        }
        if (location == null || location.isEmpty()) return null;
        DlnaDevice device = new DlnaDevice();
        try {
            // A LOCATION that is not a valid URL rejects the whole reply.
            device.ip = new URL(location).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
        device.location = location;
        // The USN is the device's stable id; without one the description URL stands in and becomes
        // the route id.
        device.name = usn != null && !usn.isEmpty() ? usn : location;
        String kind = (st == null ? "" : st) + " " + (usn == null ? "" : usn);
        // A reply counts as a renderer when its ST or USN names MediaRenderer or AVTransport; the
        // flag is checked again in notifyDevicesFound.
        device.renderer = kind.contains("MediaRenderer") || kind.contains("AVTransport");
        return device;
    }

    /** The device description XML at location, or null when it cannot be read. */
    public static String fetchDescription(String location) {
        try {
            // Any failure, including unreachable hosts and bad URLs, is turned into null so one
            // broken device cannot end the scan.
            return ApiClient.httpGet(location);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets label from friendlyName and controlUrl from the AVTransport service's controlURL. */
    public static void applyDescription(DlnaDevice device, String xml) {
        device.label = tagText(xml, "friendlyName");
        // Each service block is scanned in order; only bare <service> tags match this pattern.
        Matcher service = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
        while (service.find()) {
            String body = service.group(1);
            String type = tagText(body, "serviceType");
            String control = tagText(body, "controlURL");
            if (type != null && type.contains("AVTransport") && control != null) {
                // URLBase, when present and non-empty, takes precedence over the description's own
                // location as the base for a relative controlURL.
                String base = tagText(xml, "URLBase");
                try {
                    device.controlUrl = new URL(new URL(base != null && !base.isEmpty() ? base : device.location), control).toString();
                } catch (MalformedURLException ignored) {
                }
                // Stops at the first AVTransport service even when its URL failed to parse,
                // leaving controlUrl unset.
                return;
            }
        }
    }

    /** Trimmed, entity-decoded text of the first element named tag, or null. */
    static String tagText(String xml, String tag) {
        // Non-greedy and DOTALL, so the first element wins even when its text spans lines; tag
        // goes into the regex as is.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        // &amp; is decoded last so &amp;lt; becomes the literal &lt; rather than <.
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Safe to call more than once: a second call finds the field already null.
     */
    public void finishScan() {
        MulticastSocket s = this.socket;
        if (s != null) s.close();
        this.socket = null;
    }

    /**
     * The lock is checked with isHeld before release, so a lock that was never acquired or was
     * already let go is skipped.
     */
    public void releaseResources() {
        finishScan();
        WifiManager.MulticastLock lock = this.multicastLock;
        if (lock != null && lock.isHeld()) lock.release();
        this.multicastLock = null;
    }

    /** Hands on only the renderers that have an AVTransport control URL. */
    public static void notifyDevicesFound(DeviceFoundCallback cb, List<DlnaDevice> devices) {
        // Devices without a control URL cannot be cast to, so they are left out; the callback may
        // receive an empty list.
        ArrayList<DlnaDevice> renderers = new ArrayList<>();
        for (DlnaDevice d : devices) {
            if (d.renderer && d.controlUrl != null) renderers.add(d);
        }
        cb.onDevicesFound(renderers);
    }
}
