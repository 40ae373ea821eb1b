package com.cydanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.cydanix.stubs.Backend;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.DanmakuItem;
import unnamed.FrameCallback;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    // Opens the player as the detail page does, on episode ep (0-based, first source) of video id
    private static PlayerActivity open(String id, int ep) throws Exception {
        VideoItem v = ApiClient.fetchDetail(id);
        Intent i = DetailActivity.playIntent(RuntimeEnvironment.getApplication(), v, v.episodes.get(ep));
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    private static List<DanmakuItem> active(PlayerActivity a) {
        return DanmakuView.getActive(a.danmakuView);
    }

    private static DanmakuItem shown(List<DanmakuItem> items, String text) {
        for (DanmakuItem m : new ArrayList<>(items)) if (text.equals(m.text)) return m;
        return null;
    }

    private static int bg(Button b) {
        return ((ColorDrawable) b.getBackground()).getColor();
    }

    // The backend's danmaku list for a player id, "" when it cannot be read
    private static String danmakuOf(String player) {
        try {
            return ApiClient.httpGet(ApiClient.baseUrl + "/js/player/dmplayer/dmku/index.php?ac=dm&id=" + URLEncoder.encode(player, "UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    private long posts() {
        return new ArrayList<>(backend.requests).stream().filter(DANMAKU_POST::equals).count();
    }

    private static final String DANMAKU_POST = "/js/player/dmplayer/dmku/index.php";

    @Test
    public void playsCachesListsEpisodesAndKeepsHistory() throws Exception {
        PlayerActivity a = open("17", 2);
        // Playlist and both segments come from the backend and land in m3u8/ and ts/
        TestSupport.await(() -> backend.requests.contains("/play/17/ffm3u8/3/seg1.ts"));
        TestSupport.await(() -> new File(a.cacheDir, "ts").list().length >= 2);
        assertEquals(1, new File(a.cacheDir, "m3u8").list().length);
        assertTrue(a.titleView.getText().toString().contains("第3集"));
        // Only the playing source's episodes are listed; the current one is highlighted and scrolled to
        assertEquals(3, a.episodeButtons.size());
        assertEquals(0xFFE91E63, bg(a.episodeButtons.get(2)));
        assertNotEquals(0xFFE91E63, bg(a.episodeButtons.get(0)));
        TestSupport.await(() -> a.episodeScroll.getScrollY() > 0);
        assertEquals("第3集", new HistoryManager(a).getAll().get(0).episode);

        // Tapping another episode plays it, moves the highlight, reloads its danmaku and saves it
        a.episodeButtons.get(1).performClick();
        TestSupport.await(() -> backend.requests.contains("/play/17/ffm3u8/2/seg0.ts"));
        assertTrue(backend.requests.contains("/js/player/dmplayer/dmku/index.php?ac=dm&id=17-x-2+P1"));
        assertEquals(0xFFE91E63, bg(a.episodeButtons.get(1)));
        assertNotEquals(0xFFE91E63, bg(a.episodeButtons.get(2)));
        assertTrue(a.titleView.getText().toString().contains("第2集"));
        List<HistoryManager.HistoryItem> h = new HistoryManager(a).getAll();
        assertEquals("17", h.get(0).id);
        assertEquals("第2集", h.get(0).episode);
        assertEquals(1, h.stream().filter(x -> "17".equals(x.id)).count());
    }

    // The player's cache: a read from a position gets the bytes from there; only whole reads are kept
    @Test
    public void cacheReadsFromThePositionAndKeepsOnlyWholeFiles() throws Exception {
        PlayerActivity a = open("3", 0);
        DataSource ds = a.dataSourceFactory.createDataSource();
        String path = "/play/5/ffm3u8/1/seg0.ts";
        DataSpec spec = new DataSpec(Uri.parse(ApiClient.baseUrl + path));
        DataSource http = new DefaultHttpDataSource.Factory().createDataSource();
        http.open(spec);
        byte[] whole = DataSourceUtil.readToEnd(http);
        byte[] rest = Arrays.copyOfRange(whole, 188, whole.length);
        http.close();

        ds.open(spec);
        DataSourceUtil.readExactly(ds, 1000);
        ds.close();
        ds.open(spec.subrange(188));
        assertArrayEquals(rest, DataSourceUtil.readToEnd(ds));
        ds.close();
        ds.open(spec);
        assertArrayEquals(whole, DataSourceUtil.readToEnd(ds));
        ds.close();
        int asked = TestSupport.asked(path);
        assertEquals(rest.length, ds.open(spec.subrange(188)));
        assertArrayEquals(rest, DataSourceUtil.readToEnd(ds));
        ds.close();
        assertEquals(asked, TestSupport.asked(path));
    }

    @Test
    public void barAdvancesAndSeeks() throws Exception {
        PlayerActivity a = open("17", 0);
        TestSupport.await(() -> a.progressBar.getProgress() > 0);
        a.playPauseBtn.performClick();
        assertFalse(a.player.getPlayWhenReady());
        PlayerActivity.seekToPermille(a, 500);
        assertEquals(1000, a.player.getCurrentPosition(), 50);
        // A drag on the bar seeks through the same entry point
        float pad = a.getResources().getDisplayMetrics().density * 7 + 4;
        float x = pad + (a.progressBar.getWidth() - 2 * pad) / 4;
        a.progressBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        assertEquals(500, a.player.getCurrentPosition(), 50);
    }

    @Test
    public void danmakuShowAtTheirTimesInFreeLanes() throws Exception {
        PlayerActivity a = open("1", 0);
        TestSupport.await(() -> shown(active(a), "开始了") != null);
        assertTrue(DanmakuView.getCurrentPosMs(a.danmakuView) >= 200);
        assertEquals(null, shown(active(a), "好看"));
        TestSupport.await(() -> shown(active(a), "好看") != null);
        assertTrue(DanmakuView.getCurrentPosMs(a.danmakuView) >= 1000);
        DanmakuItem first = shown(active(a), "开始了"), second = shown(active(a), "好看");
        assertFalse(second.hidden);
        assertNotEquals(first.y, second.y, 0.5);
        assertEquals(Color.GREEN, second.color);
        // Below the top controls
        assertTrue(first.y > DanmakuView.getTopOffsetPx(a.danmakuView));
    }

    @Test
    public void sendsDanmakuInItsColourAndToggles() throws Exception {
        PlayerActivity a = open("2", 0);
        TestSupport.await(() -> a.player.getDuration() > 0);
        a.playPauseBtn.performClick();
        PlayerActivity.seekToPermille(a, 250);
        long before = posts();
        // Blank text sends nothing
        a.danmakuInput.setText("   ");
        a.danmakuInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(active(a).isEmpty());
        // A colour picked on the picker becomes the danmaku's colour
        a.colorBtn.performClick();
        TestSupport.await(() -> a.colorPicker.getHeight() > 0);
        a.colorPicker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.colorPicker.getWidth() - 12, 12, 0));
        int c = Color.parseColor(a.colorHex);
        assertNotEquals(Color.WHITE, c);
        String text = "弹幕" + System.nanoTime();
        a.danmakuInput.setText(text);
        a.danmakuInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", a.danmakuInput.getText().toString());
        assertEquals(c, shown(active(a), text).color);
        TestSupport.await(() -> danmakuOf("2-x-1 P1").contains(text));
        assertEquals(before + 1, posts());
        assertTrue(danmakuOf("2-x-1 P1").contains(
                "\"rgb(" + Color.red(c) + ", " + Color.green(c) + ", " + Color.blue(c) + ")\",\"\",\"" + text));

        a.danmakuBtn.performClick();
        assertEquals("弹幕关", a.danmakuBtn.getText().toString());
        assertFalse(a.danmakuView.isDanmakuOn());
        assertTrue(active(a).isEmpty());
        a.danmakuBtn.performClick();
        assertEquals("弹幕开", a.danmakuBtn.getText().toString());
        assertTrue(a.danmakuView.isDanmakuOn());

        // A reload of the episode brings it back at its time
        PlayerActivity b = open("2", 0);
        TestSupport.await(() -> shown(active(b), text) != null);
        assertEquals(c, shown(active(b), text).color);
        assertTrue(DanmakuView.getCurrentPosMs(b.danmakuView) >= 500);
    }

    @Test
    public void lanesFillThenHideAndFreeAsItemsMove() {
        DanmakuView v = new DanmakuView(RuntimeEnvironment.getApplication());
        v.layout(0, 0, 400, 300);
        List<Float> ys = new ArrayList<>();
        DanmakuItem m;
        do {
            m = item("弹幕", "right");
            DanmakuView.place(v, m);
            if (!m.hidden) {
                ys.add(m.y);
                DanmakuView.getActive(v).add(m);
            }
        } while (!m.hidden);
        // One item per lane, each lower than the last, then no free lane is left
        assertEquals(DanmakuView.getLaneRightEdge(v).length, ys.size());
        assertTrue(ys.size() > 1);
        for (int i = 1; i < ys.size(); i++) assertTrue(ys.get(i) > ys.get(i - 1));
        // Once the items have moved clear of the right edge, lane one takes the next
        v.updatePlayback(0, true);
        DanmakuView.setLastFrameTime(v, System.nanoTime() - 2_000_000_000L);
        new FrameCallback(0, v).run();
        m = item("弹幕", "right");
        DanmakuView.place(v, m);
        assertFalse(m.hidden);
        assertEquals(ys.get(0), m.y, 0.01);
        // Fixed items are centred, top and bottom, and do not move
        DanmakuItem top = item("顶部", "top"), bottom = item("底部", "bottom");
        DanmakuView.place(v, top);
        DanmakuView.place(v, bottom);
        assertEquals(200, top.x + top.width / 2, 0.5);
        assertEquals(0, top.speed, 0);
        assertTrue(bottom.y > top.y);
        v.release();
    }

    private static DanmakuItem item(String text, String type) {
        DanmakuItem m = new DanmakuItem();
        m.text = text;
        m.type = type;
        m.size = 18;
        return m;
    }

    @Test
    public void poolItemsEnterOnTimeAndColoursFallBack() throws Exception {
        DanmakuView v = new DanmakuView(RuntimeEnvironment.getApplication());
        v.layout(0, 0, 400, 300);
        v.setDisplayArea(1f);
        DanmakuView.fetchDanmaku(v, ApiClient.baseUrl, "1-x-1 P1");
        List<DanmakuItem> pool = DanmakuView.getPool(v), active = DanmakuView.getActive(v);
        // Parsed in time order: hex, rgb() and "24px"/"18" sizes
        assertEquals(4, pool.size());
        assertEquals("前排围观", pool.get(1).text);
        assertEquals("top", pool.get(1).type);
        assertEquals(Color.RED, pool.get(1).color);
        assertEquals(Color.GREEN, pool.get(2).color);
        assertEquals(24, pool.get(0).size, 0);
        assertEquals(18, pool.get(1).size, 0);
        // Items leave the pool when the position reaches them; one more than a second late is dropped
        FrameCallback frame = new FrameCallback(0, v);
        DanmakuView.setLastFrameTime(v, System.nanoTime());
        v.updatePlayback(600, true);
        frame.run();
        assertEquals(2, active.size());
        assertEquals(2, pool.size());
        v.updatePlayback(2400, true);
        frame.run();
        assertTrue(pool.isEmpty());
        assertEquals(null, shown(active, "好看"));
        assertEquals(0xFF00A1D6, shown(active, "弹幕测试").color);
        // Unreadable colour, type and size fall back to white, right and 18; dark text gets a grey outline
        v.insertLocalDanmaku("a", "nonsense", null, null, 0);
        v.insertLocalDanmaku("b", "rgb(0, 0, 0)", "top", "30px", 0);
        DanmakuItem a = shown(active, "a"), b = shown(active, "b");
        assertEquals(Color.WHITE, a.color);
        assertEquals("right", a.type);
        assertEquals(18, a.size, 0);
        assertEquals(0xFF000000, a.strokeColor);
        assertEquals(Color.BLACK, b.color);
        assertEquals(0xFF888888, b.strokeColor);
        assertEquals(30, b.size, 0);
        // A colour that does not parse is sent as white rgb()
        String text = "回退" + System.nanoTime();
        DanmakuView.sendDanmaku(RuntimeEnvironment.getApplication(), ApiClient.baseUrl, "99", 1, text, "nonsense", "right", "18px", 0);
        TestSupport.await(() -> danmakuOf("99-x-1 P1").contains(text));
        assertTrue(danmakuOf("99-x-1 P1").contains("\"rgb(255, 255, 255)\",\"\",\"" + text));
        v.release();
    }
}
