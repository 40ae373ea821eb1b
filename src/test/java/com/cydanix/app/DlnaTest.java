/*
 * Tests casting end to end against a local stub renderer. The cases are: a player screen that
 * scans and casts through the HLS relay; the media-route provider publishing and driving the
 * renderer; parsing and filtering of SSDP replies; parsing of device descriptions; and the relay's
 * path encoding and segment cache. One renderer is started the first time it is needed and shared
 * by every test, so setUp clears what it recorded before each test and tearDown stops it after the
 * class. Waits poll observable renderer or view state through TestSupport.await.
 */
package com.cydanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.cydanix.stubs.Renderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.DlnaDevice;
import unnamed.DlnaScanner;
import unnamed.HlsPlaylistLoader;
import unnamed.HlsRelayServer;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    /**
     * The name mixes non-ASCII text and an ampersand, and tests compare it verbatim to what
     * discovery reports.
     */
    static final String TV = "客厅 TV & Co";
    static Renderer renderer;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        // Scans are sent to loopback so they reach the local stub renderer.
        DlnaScanner.searchAddress = "127.0.0.1";
        if (renderer == null) renderer = Renderer.start(TV);
        // The renderer outlives each test; what an earlier one left must not satisfy a wait.
        renderer.lastFetched = renderer.lastSegment = null;
        renderer.actions.clear();
    }

    @AfterClass
    public static void tearDown() {
        if (renderer != null) renderer.stop();
        renderer = null;
    }

    /**
     * Reads a URL's whole body into memory.
     */
    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A depth-first search for the first Button whose text equals label; it returns null when
     * there is none.
     */
    static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    @Test
    public void playerScansCastsThroughRelayAndHearsTheEnd() throws Exception {
        // The backend returns video 17; the test casts its first episode.
        VideoItem video = ApiClient.fetchDetail("17");
        Intent intent = DetailActivity.playIntent(RuntimeEnvironment.getApplication(), video, video.episodes.get(0));
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // "投屏" is the cast button; clicking it starts a scan that fills a device dialog.
        button(a.getWindow().getDecorView(), "投屏").performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog should list exactly one device, the stub renderer, under its name.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals(TV, dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(0);
        // The renderer fetching a segment shows that the whole chain worked: the URL was set, Play
        // was sent, the playlist was fetched and then a segment.
        TestSupport.await(() -> renderer.lastSegment != null);

        // SetAVTransportURI must come before Play.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), renderer.actions.subList(0, 2));
        // The renderer is given a local relay URL, not the origin playlist URL.
        assertTrue(renderer.currentUri, renderer.currentUri.startsWith("http://127.0.0.1:"));
        assertTrue(renderer.currentUri.contains("/m3u8/"));
        String playlist = new String(renderer.lastFetched, StandardCharsets.UTF_8);
        List<String> segs = new ArrayList<>();
        for (String line : playlist.split("\n")) if (!line.startsWith("#")) segs.add(line);
        assertEquals(2, segs.size());
        // Each segment line must point at the relay's own /seg/ path on the same host and port as
        // its /m3u8/ URL.
        for (String s : segs) assertTrue(s, s.startsWith(renderer.currentUri.substring(0, renderer.currentUri.indexOf("/m3u8/")) + "/seg/"));
        String origin = video.episodes.get(0).url;
        // The segment base is the origin playlist URL cut after its last '/'. The first relayed
        // segment must equal the origin's seg0.ts byte for byte.
        assertArrayEquals(get(origin.substring(0, origin.lastIndexOf('/') + 1) + "seg0.ts"), renderer.lastSegment);

        TextView status = a.castStatus;
        // Ends playback on the renderer; the app should notice this at its next status poll.
        renderer.stopPlayback();
        // The next poll is due within 3 s of the Robolectric clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // "投屏已结束" is the status text shown once the cast has ended.
        TestSupport.await(() -> "投屏已结束".equals(status.getText().toString()));
        a.finish();
    }

    @Test
    public void routeProviderPublishesRendererAndPlaysOnIt() throws Exception {
        // Starts the cast route provider service through its media-route interface, as the media
        // router would.
        CastRouteProviderService service = Robolectric.buildService(CastRouteProviderService.class,
                new Intent(MediaRouteProviderService.SERVICE_INTERFACE)).create().bind().get();
        MediaRouteProvider provider = service.getMediaRouteProvider();
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        // true asks for an active scan, which lets the descriptor appear without a passive
        // discovery period.
        provider.setDiscoveryRequest(new MediaRouteDiscoveryRequest(selector, true));
        TestSupport.await(() -> provider.getDescriptor() != null);
        List<MediaRouteDescriptor> routes = provider.getDescriptor().getRoutes();
        assertEquals(1, routes.size());
        MediaRouteDescriptor route = routes.get(0);
        assertEquals(TV, route.getName());
        // The route must say it plays remotely and accept remote-playback control requests.
        assertEquals(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE, route.getPlaybackType());
        assertTrue(route.getControlFilters().get(0).hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));

        MediaRouteProvider.RouteController controller = provider.onCreateRouteController(route.getId());
        String url = TestSupport.backend().baseUrl() + "/play/1/ffm3u8/1/index.m3u8";
        Bundle[] result = new Bundle[1];
        MediaRouter.ControlRequestCallback cb = new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                result[0] = data;
            }
        };
        // Pause is not handled and returns false.
        assertFalse(controller.onControlRequest(new Intent(MediaControlIntent.ACTION_PAUSE), cb));
        Intent play = new Intent(MediaControlIntent.ACTION_PLAY).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .setData(Uri.parse(url));
        // A play request with the remote-playback category and a URL is accepted.
        assertTrue(controller.onControlRequest(play, cb));
        // result is checked right after the call, so the callback must already have been called by
        // the time onControlRequest returns.
        assertTrue(result[0] != null);
        // Unlike the player path, this path gives the renderer the original URL, which it then
        // fetches as a playlist.
        TestSupport.await(() -> renderer.lastFetched != null && url.equals(renderer.currentUri));
        assertTrue(new String(renderer.lastFetched, StandardCharsets.UTF_8).startsWith("#EXTM3U"));
        controller.onRelease();
    }

    @Test
    public void ssdpRepliesOtherThanARenderersAreIgnored() {
        // The header name "location" is lower case here and "LOCATION" in later replies, so header
        // names must match without regard to case.
        DlnaDevice tv = DlnaScanner.parseResponse("HTTP/1.1 200 OK\r\nlocation: http://10.0.0.7:49152/d.xml\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: uuid:tv::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n");
        // With a USN present, it becomes the device name; the IP comes from the location host.
        assertEquals("uuid:tv::urn:schemas-upnp-org:device:MediaRenderer:1", tv.name);
        assertEquals("10.0.0.7", tv.ip);
        assertTrue(tv.renderer);
        DlnaDevice server = DlnaScanner.parseResponse("HTTP/1.1 200 OK\r\nLOCATION: http://10.0.0.8/d.xml\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n");
        // Without a USN, the location URL is the name; an ST other than MediaRenderer means
        // renderer is false.
        assertEquals("http://10.0.0.8/d.xml", server.name);
        assertFalse(server.renderer);
        // A reply with no LOCATION, a NOTIFY message and a non-200 status all give null.
        assertNull(DlnaScanner.parseResponse("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"));
        assertNull(DlnaScanner.parseResponse("NOTIFY * HTTP/1.1\r\nLOCATION: http://10.0.0.9/d.xml\r\nNT: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"));
        assertNull(DlnaScanner.parseResponse("HTTP/1.1 404 Not Found\r\nLOCATION: http://10.0.0.9/d.xml\r\n\r\n"));

        // Only renderers with a control URL reach the callback.
        DlnaDevice noControl = DlnaScanner.parseResponse("HTTP/1.1 200 OK\r\nLOCATION: http://10.0.0.9/d.xml\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n");
        tv.controlUrl = "http://10.0.0.7:49152/ctl";
        server.controlUrl = "http://10.0.0.8/ctl";
        List<List<DlnaDevice>> heard = new ArrayList<>();
        // Of the three devices, only tv is both a renderer and has a control URL. server has a
        // control URL but is not a renderer, and noControl has none.
        DlnaScanner.notifyDevicesFound(heard::add, Arrays.asList(tv, server, noControl));
        assertEquals(Arrays.asList(tv), heard.get(0));
    }

    @Test
    public void descriptionGivesFriendlyNameAndResolvedAvTransportControlUrl() {
        String services = "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<controlURL>/rc</controlURL></service><service>\n<serviceType>urn:schemas-upnp-org:service:AVTransport:1"
                + "</serviceType>\n<controlURL>av/ctl</controlURL></service></serviceList>";
        DlnaDevice d = new DlnaDevice();
        d.location = "http://10.0.0.7:49152/dev/d.xml";
        // The friendly name has its surrounding spaces trimmed and "&amp;" decoded to "&".
        DlnaScanner.applyDescription(d, "<root><device><friendlyName> Bed &amp; TV </friendlyName>" + services + "</device></root>");
        assertEquals("Bed & TV", d.label);
        // The AVTransport service is chosen over the RenderingControl service listed first. Its
        // relative controlURL "av/ctl" is resolved against the description's directory, /dev/.
        assertEquals("http://10.0.0.7:49152/dev/av/ctl", d.controlUrl);
        DlnaScanner.applyDescription(d, "<root><URLBase>http://10.0.0.7:8080/</URLBase><device>" + services + "</device></root>");
        // With a URLBase present, controlURL is resolved against it instead of the location URL.
        assertEquals("http://10.0.0.7:8080/av/ctl", d.controlUrl);
    }

    @Test
    public void relayEncodesPathsServesCachedSegmentsAndKeepsCopies() throws Exception {
        File root = Files.createTempDirectory("relay").toFile();
        // The loader keeps its files under the temporary root; the relay serves what it loads.
        HlsPlaylistLoader loader = new HlsPlaylistLoader(root, 2);
        HlsRelayServer relay = new HlsRelayServer(loader);
        relay.start("127.0.0.1");
        // The query turns into '+' and '/' in plain Base64, which a URL path can't carry.
        String dir = TestSupport.backend().baseUrl() + "/play/2/ffm3u8/1/";
        String url = dir + "index.m3u8?q=~~~???";
        String relayUrl = relay.relayUrl(url);
        String b64 = relayUrl.substring(relayUrl.indexOf("/m3u8/") + 6);
        // The origin URL is carried Base64-encoded in the path after "/m3u8/", so the encoding
        // must be URL-safe and unwrapped.
        assertFalse(b64, b64.contains("+") || b64.contains("/") || b64.contains("\n"));
        String playlist = new String(get(relayUrl), StandardCharsets.UTF_8);
        // The relay's playlist must be complete: it has a header, a 1.0 s EXTINF entry and ENDLIST
        // at the end.
        assertTrue(playlist, playlist.startsWith("#EXTM3U\n") && playlist.contains("#EXTINF:1.0,\n") && playlist.endsWith("#EXT-X-ENDLIST\n"));
        List<String> segs = new ArrayList<>();
        for (String line : playlist.split("\n")) if (!line.startsWith("#")) segs.add(line);

        byte[] origin = get(dir + "seg0.ts");
        assertArrayEquals(origin, get(segs.get(0)));
        // A relayed segment is also copied to tsDir under the MD5 hex of its origin URL. The copy
        // appears after the response, so the test waits for it.
        File copy = new File(loader.tsDir, HlsPlaylistLoader.md5Hex(dir + "seg0.ts") + ".ts");
        TestSupport.await(copy::exists);
        assertArrayEquals(origin, Files.readAllBytes(copy.toPath()));
        // Planting a file under seg1's name shows that the relay serves a cached copy instead of
        // fetching the origin.
        try (FileOutputStream out = new FileOutputStream(new File(loader.tsDir, HlsPlaylistLoader.md5Hex(dir + "seg1.ts") + ".ts"))) {
            out.write("cached".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("cached", new String(get(segs.get(1)), StandardCharsets.UTF_8));

        HttpURLConnection conn = (HttpURLConnection) new URL(relayUrl.replace("/m3u8/", "/x/")).openConnection();
        // A path under anything other than /m3u8/ or /seg/ gets 404.
        assertEquals(404, conn.getResponseCode());
        relay.stop();
    }
}
