/*
 * Downloads HLS media playlists, turns each into a list of segments with running start times, and
 * keeps the result in memory under the requested URL. fetchPlaylist reads the whole body and
 * resolves relative segment lines against the final URL after redirects. It also saves the raw
 * text under an MD5-named file in two cache folders. The constructor creates those folders and
 * clamps the concurrency setting.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;

public final class HlsPlaylistLoader {
    public final File tsDir;
    public final File tsCacheDir;
    public final int maxConcurrency;
    public ExecutorService executor;

    /**
     * Keyed by the URL exactly as requested, not the redirected one; this class only adds entries.
     */
    public final HashMap<String, List<TsSegment>> playlistCache = new HashMap<>();

    public final HashMap segmentCache = new HashMap();

    public HlsPlaylistLoader(File tsCacheRoot, int maxConcurrency) {
        // Clamped to the range 1..20, so 0 becomes 1 and 50 becomes 20.
        this.maxConcurrency = Math.max(1, Math.min(20, maxConcurrency));
        this.tsCacheDir = new File(tsCacheRoot, "ts_cache");
        this.tsCacheDir.mkdirs();
        this.tsDir = new File(tsCacheRoot, "ts");
        this.tsDir.mkdirs();
    }

    public final List<TsSegment> fetchPlaylist(String playlistUrl) throws IOException {
        List<TsSegment> list = this.playlistCache.get(playlistUrl);
        // A cached hit returns the same mutable list object, so every caller shares it.
        if (list != null) return list;

        URL url = new URL(playlistUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);

        InputStream is = conn.getInputStream();
        // \A matches only at the start of input, so the single token is the whole stream; an empty
        // body yields no token, and the segment list comes out empty.
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String content = scanner.hasNext() ? scanner.next() : "";
        scanner.close();

        String finalUrl = conn.getURL().toString();
        // Keeps everything up to and including the last slash, so x/a/b/list.m3u8 gives x/a/b/.
        String baseUrl = finalUrl.substring(0, finalUrl.lastIndexOf('/') + 1);

        // The name comes from the requested URL, so a later fetch of the same URL overwrites the
        // same file.
        String md5File = md5Hex(playlistUrl) + ".m3u8";
        writeText(content, new File(this.tsCacheDir, md5File));
        // The second copy goes to an m3u8 folder beside ts, under the same cache root.
        File m3u8Dir = new File(this.tsDir.getParentFile(), "m3u8");
        m3u8Dir.mkdirs();
        writeText(content, new File(m3u8Dir, md5File));

        ArrayList<TsSegment> segments = new ArrayList<>();
        long currentTimeMs = 0;
        double pendingDuration = 0;
        String[] lines = content.split("\n");

        for (String line : lines) {
            line = line.trim();
            // Only the text between the colon and the first comma is parsed, so #EXTINF:9.76,
            // gives 9.76. A tag without a comma, or a bad number, leaves pendingDuration as it
            // was, which is 0 right after a segment.
            if (line.startsWith("#EXTINF")) {
                try {
                    int start = line.indexOf(':');
                    int end = line.indexOf(',');
                    if (end > start) {
                        String durStr = line.substring(start + 1, end).trim();
                        pendingDuration = Double.parseDouble(durStr);
                    }
                } catch (Exception ignored) {}
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Lines starting with http are kept as they are, and all others are joined to
                // baseUrl.
                String tsUrl = line.startsWith("http") ? line : UrlJoiner.concat(baseUrl, line);
                // Fractions of a millisecond are truncated: 9.7605 s becomes 9760 ms. With
                // segments of 9.76 s and 4.0 s, the start times are 0 and 9760.
                long durationMs = (long)(pendingDuration * 1000);
                segments.add(new TsSegment(tsUrl, currentTimeMs, durationMs));
                currentTimeMs += durationMs;
                // Reset so a segment with no #EXTINF of its own gets duration 0 and the same start
                // time as the one after it.
                pendingDuration = 0;
            }
        }

        // Cached only after a full read; an IOException from connecting or reading propagates, and
        // nothing is cached.
        this.playlistCache.put(playlistUrl, segments);
        return segments;
    }

    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x turns each byte into two lowercase hex digits, giving 32 characters for the
                // 16-byte digest.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback if MD5 or UTF-8 is unavailable; the hex of String.hashCode is shorter and
            // more likely to collide.
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Write errors are swallowed, so a failed cache copy never stops the parse.
     */
    public static void writeText(String text, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(text.getBytes("UTF-8"));
        } catch (Exception e) {}
    }
}
