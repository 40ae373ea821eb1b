package unnamed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small HTTP server a renderer fetches the cast from: /m3u8/<b64> gives the playlist with its
 * segment lines pointed at /seg/<b64>, which streams the segment (DispatchRunnable 17 serves each
 * connection).
 */
public final class HlsRelayServer {
    public final HlsPlaylistLoader loader;
    private ServerSocket serverSocket;
    private ExecutorService pool;
    private String host;
    private int port;

    public HlsRelayServer(HlsPlaylistLoader loader) {
        this.loader = loader;
    }

    /** Listens on an ephemeral port at this device's address as deviceIp reaches it. */
    public void start(String deviceIp) throws IOException {
        InetAddress local;
        // Connecting a datagram socket sends nothing; it only picks the local address of the route.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(deviceIp), 1900);
            local = probe.getLocalAddress();
        }
        // Bound to that one address with a backlog of 50, so it listens only on the interface that
        // reaches the renderer.
        ServerSocket server = new ServerSocket(0, 50, local);
        this.serverSocket = server;
        this.host = local.getHostAddress();
        this.port = server.getLocalPort();
        // At most four connections are served at once; the rest wait in the pool queue.
        ExecutorService workers = Executors.newFixedThreadPool(4);
        this.pool = workers;
        Thread acceptThread = new Thread(() -> {
            // Closing serverSocket makes accept() throw, which ends this thread.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(new DispatchRunnable(17, this, socket));
                } catch (Exception e) {
                    return;
                }
            }
        }, "HlsRelayServer");
        // A daemon thread never keeps the process alive on its own.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public String relayUrl(String playlistUrl) {
        // URL-safe Base64 without line breaks fits the playlist URL into one path segment
        // unescaped.
        return "http://" + this.host + ":" + this.port + "/m3u8/" + encode(playlistUrl);
    }

    public void stop() {
        try {
            if (this.serverSocket != null) this.serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts workers, so a copy in progress can be cut short.
        if (this.pool != null) this.pool.shutdownNow();
    }

    static String encode(String url) {
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** One CRLF-terminated line without its line end; "" at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so nothing past the line end is consumed from the stream.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        String s = line.toString("UTF-8");
        // A trailing CR is stripped, so CRLF and bare LF lines both work.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Status line and headers; a negative length sends no Content-Length (the close ends the body). */
    public static void writeResponseHeader(OutputStream out, int status, String contentType, long length) throws IOException {
        // Every status but 200 and 404 gets the reason "Error".
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Error";
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    /** The playlist as HlsPlaylistLoader reads it, each segment pointed at this relay. */
    public void servePlaylist(OutputStream out, String url) throws IOException {
        List<TsSegment> segments = this.loader.fetchPlaylist(url);
        long longest = 0;
        for (TsSegment seg : segments) longest = Math.max(longest, seg.duration);
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        // Durations are milliseconds; the longest is rounded up to whole seconds, 9500 giving 10.
        sb.append("#EXT-X-TARGETDURATION:").append((long) Math.ceil(longest / 1000.0)).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        for (TsSegment seg : segments) {
            // 9500 ms is written as "#EXTINF:9.5,".
            sb.append("#EXTINF:").append(seg.duration / 1000.0).append(",\n");
            sb.append("http://").append(this.host).append(':').append(this.port).append("/seg/")
                    .append(encode(seg.url)).append('\n');
        }
        // ENDLIST marks the playlist complete, so it is served as a fixed list.
        sb.append("#EXT-X-ENDLIST\n");
        byte[] body = sb.toString().getBytes("UTF-8");
        writeResponseHeader(out, 200, "application/vnd.apple.mpegurl", body.length);
        out.write(body);
    }

    /** Streams a segment from the ts folder when cached there, else from the origin, keeping a copy. */
    public void serveSegment(OutputStream out, String url) throws IOException {
        // A cached segment is named by the MD5 hex of its URL plus ".ts".
        File cached = new File(this.loader.tsDir, HlsPlaylistLoader.md5Hex(url) + ".ts");
        byte[] buf = new byte[16384];
        int n;
        if (cached.exists()) {
            writeResponseHeader(out, 200, "video/mp2t", cached.length());
            try (InputStream in = new FileInputStream(cached)) {
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // The copy is written under a temporary name and renamed only when complete.
        File part = new File(this.loader.tsDir, cached.getName() + ".part" + Thread.currentThread().getId());
        try (InputStream in = conn.getInputStream(); OutputStream copy = new FileOutputStream(part)) {
            // Written only after getInputStream succeeded, so a failed origin sends no 200; an
            // unknown length (-1) sends no Content-Length.
            writeResponseHeader(out, 200, "video/mp2t", conn.getContentLengthLong());
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copy.write(buf, 0, n);
            }
        } catch (IOException e) {
            // After the header has gone out, a failure leaves the client a short body; only the
            // partial copy is removed.
            part.delete();
            throw e;
        }
        // A failed rename discards the copy, and the next request goes to the origin again.
        if (!part.renameTo(cached)) part.delete();
    }
}
