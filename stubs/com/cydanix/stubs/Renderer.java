// A stand-in for a DLNA media renderer device (a TV): answers SSDP M-SEARCH on 127.0.0.1:1900,
// serves its device description and takes AVTransport SOAP actions over HTTP on 127.0.0.1.
package com.cydanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Renderer {
    static final String UUID = "uuid:5f9ec1b3-ed59-4d1c-9c3a-cd0a3c2b7a01";
    static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    public volatile String transportState = "NO_MEDIA_PRESENT";
    public volatile String currentUri;
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    public volatile byte[] lastFetched;
    public volatile byte[] lastSegment;
    final String friendlyName;
    DatagramSocket udp;
    HttpServer http;

    Renderer(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public static Renderer start(String friendlyName) throws IOException {
        Renderer r = new Renderer(friendlyName);
        r.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        r.http.createContext("/description.xml", r::description);
        r.http.createContext("/AVTransport/control", r::control);
        r.http.start();
        r.udp = new DatagramSocket(null);
        r.udp.setReuseAddress(true);
        r.udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        Thread t = new Thread(r::ssdpLoop, "renderer-ssdp");
        t.setDaemon(true);
        t.start();
        return r;
    }

    public void stopPlayback() {
        transportState = "STOPPED";
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String st = null;
                for (String line : msg.split("\r?\n"))
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
                if (!msg.startsWith("M-SEARCH") || !(List.of("ssdp:all", "upnp:rootdevice", DEVICE, AVT).contains(st)))
                    continue;
                // The reply always carries ST of the MediaRenderer type, whatever was searched,
                // and goes out at once; a UPnP device echoes the searched target in ST (for
                // example upnp:rootdevice) and delays its reply by a random time up to the
                // request's MX seconds.
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
                        + "ST: " + DEVICE + "\r\n"
                        + "USN: " + UUID + "::" + DEVICE + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a send failed; the loop condition decides
            }
        }
    }

    void description(HttpExchange ex) throws IOException {
        send(ex, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE + "</deviceType><friendlyName>" + xml(friendlyName) + "</friendlyName>"
                + "<UDN>" + UUID + "</UDN>"
                + "<serviceList><service><serviceType>" + AVT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>\n");
    }

    void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String header = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
        String action = header.substring(header.indexOf('#') + 1).replace("\"", "").trim();
        actions.add(action);
        String out = "";
        switch (action) {
            case "SetAVTransportURI":
                int a = body.indexOf("<CurrentURI>"), b = body.indexOf("</CurrentURI>");
                if (a < 0 || b < a) {
                    send(ex, 500, "");
                    return;
                }
                currentUri = unxml(body.substring(a + 12, b).trim());
                transportState = "STOPPED";
                break;
            case "Play":
                String uri = currentUri;
                if (uri == null) {
                    send(ex, 500, "");
                    return;
                }
                transportState = "PLAYING";
                lastFetched = null;
                lastSegment = null;
                // Nothing is rendered: Play only downloads the URI and, for an HLS playlist, its
                // first segment. The state then stays PLAYING until Stop, stopPlayback or a new
                // SetAVTransportURI, rather than ending with the media.
                new Thread(() -> fetch(uri), "renderer-fetch").start();
                break;
            case "Stop":
                transportState = "STOPPED";
                break;
            case "GetTransportInfo":
                out = "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                break;
            default:
                // Failed or unknown actions get HTTP 500 with an empty body here, where a UPnP
                // control point expects a SOAP Fault carrying a UPnPError code.
                send(ex, 500, "");
                return;
        }
        send(ex, 200, "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + AVT + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>\n");
    }

    // Requests the URI as a renderer would; for a playlist, also its first segment.
    void fetch(String uri) {
        try {
            byte[] data = get(uri);
            lastFetched = data;
            String text = new String(data, StandardCharsets.UTF_8);
            if (!text.startsWith("#EXTM3U")) return;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lastSegment = get(URI.create(uri).resolve(line).toString());
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Renderer fetch failed: " + e);
        }
    }

    static byte[] get(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
