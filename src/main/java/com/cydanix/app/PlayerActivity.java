/*
 * Reads the intent extras, keeps the episodes of one source flag, builds the views in code and
 * creates an ExoPlayer whose HLS data sources wrap CachingDataSource over a cache folder.
 * playEpisode is the single place that switches media, and it also updates the title, button
 * highlight, danmaku and history. A main-thread handler runs onTick every 500 ms to feed the
 * progress bar and danmaku until onDestroy clears it. Casting goes startCastScan, then
 * showDevices, then castTo, which starts the HLS relay and DLNA controller on the pool thread;
 * stopCast and onDestroy tear them down.
 */
package com.cydanix.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTask;
import unnamed.CachingDataSource;
import unnamed.EditorActionListener;
import unnamed.DlnaController;
import unnamed.DlnaDevice;
import unnamed.DlnaScanner;
import unnamed.HlsPlaylistLoader;
import unnamed.HlsRelayServer;
import unnamed.ProgressSeekListener;
import unnamed.ViewStyler;

/**
 * Plays one source's episodes (HLS through ExoPlayer, cached by CachingDataSource) with danmaku
 * over the video, an episode list, and DLNA casting through the HLS relay.
 */
public class PlayerActivity extends AppCompatActivity {

    ExoPlayer player;
    File cacheDir;
    DataSource.Factory dataSourceFactory;
    DanmakuView danmakuView;
    ProgressBarView progressBar;
    TextView titleView, castStatus;
    Button playPauseBtn, danmakuBtn, colorBtn;
    EditText danmakuInput;
    ColorPickerView colorPicker;
    LinearLayout episodeList;
    ScrollView episodeScroll;
    final ArrayList<VideoItem.Episode> episodes = new ArrayList<>();
    final ArrayList<Button> episodeButtons = new ArrayList<>();
    /**
     * -1 until the first playEpisode; an index into both episodes and episodeButtons, which are
     * built in the same order.
     */
    int current = -1;
    String title, vid, pic, currentUrl;
    /**
     * Style values sent with every danmaku; colorHex changes through the colour picker.
     */
    String colorHex = "#ffffff", danmakuType = "right", danmakuSize = "18px";
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so onTick can post the same runnable again.
     */
    private final Runnable tick = this::onTick;
    // Casting state; the relay and controller are set on the pool thread.
    DlnaScanner scanner;
    volatile HlsRelayServer relay;
    volatile DlnaController controller;

    // Entry points used by the listener and task classes
    public static void seekToPermille(PlayerActivity a, int permille) {
        // permille runs 0 to 1000 of the duration; an unknown or zero duration skips the seek.
        // With 120000 ms and 250, it seeks to 30000 ms.
        long d = a.player.getDuration();
        if (d > 0) a.player.seekTo(d * permille / 1000);
    }

    public static void scrollToCurrentEpisode(PlayerActivity a, LinearLayout list, ScrollView sv) {
        // Out-of-range current does nothing. getTop is 0 before layout, so this is useful only
        // after the list has been laid out.
        if (a.current < 0 || a.current >= list.getChildCount()) return;
        sv.scrollTo(0, list.getChildAt(a.current).getTop());
    }

    public static boolean dispatchDanmakuEditorAction(PlayerActivity a, EditText input, TextView v, int actionId,
            KeyEvent e) {
        // Returning false leaves other actions to the system. The key event may be null for IME
        // actions, so Enter is checked only when one is present.
        if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_DONE
                && (e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
        a.send();
        return true;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("url");
        String flag = getIntent().getStringExtra("flag");
        title = getIntent().getStringExtra("title");
        vid = getIntent().getStringExtra("vid");
        pic = getIntent().getStringExtra("pic");
        // A missing flag means ffm3u8, the same default applied to entries with an empty flag
        // below.
        if (flag == null) flag = "ffm3u8";
        // The extra holds every source's episodes; only those of this flag are listed. An empty
        // flag counts as ffm3u8, as DetailActivity.play sends it.
        try {
            // A missing or malformed extra ends in the catch, leaving the list empty or holding
            // only the entries read before the failure.
            JSONArray arr = new JSONArray(getIntent().getStringExtra("episodes"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String f = o.optString("flag", "");
                // The episode keeps its raw flag, which may be empty, even when it matched as
                // ffm3u8.
                if (flag.equals(f.isEmpty() ? "ffm3u8" : f))
                    episodes.add(new VideoItem.Episode(o.optString("name", null), o.optString("url", null), f));
            }
        } catch (Exception ignored) {}
        // The extra is 1-based with default 1: 3 gives index 2. With two listed episodes, 5 gives
        // index 4, which is out of range and triggers the fallback.
        int start = getIntent().getIntExtra("inSourceEpisodeNum", 1) - 1;
        if (start < 0 || start >= episodes.size()) {
            // Without a matching list the one episode passed in is played alone.
            episodes.clear();
            // The single entry takes its name from the "episode" extra and its url from "url".
            episodes.add(new VideoItem.Episode(getIntent().getStringExtra("episode"), url, flag));
            start = 0;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Video area: surface, danmaku on top, and the title bar over both.
        FrameLayout video = new FrameLayout(this);
        video.setBackgroundColor(0xFF000000);
        SurfaceView surface = new SurfaceView(this);
        video.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        danmakuView = new DanmakuView(this);
        // The offset equals the 40dp top bar height added below, so danmaku start under the title
        // bar.
        danmakuView.setTopOffset(dp(40));
        // The video area is short, so danmaku may use half of it (a fifth leaves one lane).
        danmakuView.setDisplayArea(0.5f);
        danmakuView.setDefaultType(danmakuType);
        // 18 matches the "18px" default sent with each danmaku.
        danmakuView.setDefaultSize(18f);
        danmakuView.setDefaultColor(colorHex);
        video.addView(danmakuView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(this);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(12), 0, dp(8), 0);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button castBtn = makeButton("投屏");
        castBtn.setOnClickListener(v -> startCastScan());
        topBar.addView(castBtn);
        video.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40), Gravity.TOP));
        // The video area is a fixed 220dp high; the episode list takes the rest.
        root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

        progressBar = new ProgressBarView(this);
        progressBar.setOnSeekListener(new ProgressSeekListener(18, this));
        root.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Controls: play/pause, danmaku toggle, cast status
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        playPauseBtn = makeButton("暂停");
        playPauseBtn.setOnClickListener(v -> {
            // The label follows the new state read back from the player: "暂停" while it will play,
            // "播放" while paused.
            player.setPlayWhenReady(!player.getPlayWhenReady());
            playPauseBtn.setText(player.getPlayWhenReady() ? "暂停" : "播放");
        });
        controls.addView(playPauseBtn);
        danmakuBtn = makeButton("弹幕开");
        danmakuBtn.setOnClickListener(v -> {
            danmakuView.setDanmakuOn(!danmakuView.isDanmakuOn());
            danmakuBtn.setText(danmakuView.isDanmakuOn() ? "弹幕开" : "弹幕关");
        });
        controls.addView(danmakuBtn);
        // The colour picker is shown on demand, so the episode list keeps its room.
        colorBtn = makeButton("颜色");
        colorBtn.setOnClickListener(v -> colorPicker.setVisibility(
                colorPicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        controls.addView(colorBtn);
        castStatus = new TextView(this);
        castStatus.setTextSize(12);
        castStatus.setTextColor(0xFF666666);
        castStatus.setPadding(dp(8), 0, dp(8), 0);
        controls.addView(castStatus);
        root.addView(controls);

        // Danmaku input and send
        LinearLayout sendRow = new LinearLayout(this);
        danmakuInput = new EditText(this);
        danmakuInput.setHint("发个弹幕");
        danmakuInput.setTextSize(14);
        danmakuInput.setSingleLine(true);
        danmakuInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        danmakuInput.setOnEditorActionListener(new EditorActionListener(this, danmakuInput, 0));
        sendRow.addView(danmakuInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendBtn = makeButton("发送");
        sendBtn.setOnClickListener(v -> send());
        sendRow.addView(sendBtn);
        root.addView(sendRow);

        colorPicker = new ColorPickerView(this);
        colorPicker.setColor(0xFFFFFFFF);
        colorPicker.setOnColorChanged(c -> {
            // Drops the alpha byte and writes six lowercase hex digits: 0xFFFF0000 becomes
            // "#ff0000". Only danmaku sent or shown after the change use it.
            colorHex = String.format("#%06x", c & 0xffffff);
            danmakuView.setDefaultColor(colorHex);
        });
        colorPicker.setVisibility(View.GONE);
        root.addView(colorPicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));

        // Episodes of this source
        episodeScroll = new ScrollView(this);
        episodeList = new LinearLayout(this);
        episodeList.setOrientation(LinearLayout.VERTICAL);
        episodeList.setPadding(dp(8), dp(4), dp(8), dp(4));
        for (int i = 0; i < episodes.size(); i++) {
            VideoItem.Episode ep = episodes.get(i);
            // An episode with no name gets a numbered label built from i + 1.
            Button btn = makeButton((ep.name != null && !ep.name.isEmpty()) ? ep.name : "第" + (i + 1) + "集");
            final int idx = i;
            // Tapping the episode already playing does nothing, so it isn't restarted.
            btn.setOnClickListener(v -> { if (idx != current) playEpisode(idx); });
            episodeButtons.add(btn);
            episodeList.addView(btn, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        episodeScroll.addView(episodeList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(episodeScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Player: HTTP reads go through CachingDataSource, which writes into m3u8/ and ts/.
        cacheDir = new File(getCacheDir(), "hls");
        // Both folders are created before any read, since CachingDataSource writes into them.
        new File(cacheDir, "m3u8").mkdirs();
        new File(cacheDir, "ts").mkdirs();
        // Each call makes a fresh HTTP source wrapped in a CachingDataSource over the same folder.
        dataSourceFactory = () -> new CachingDataSource(new DefaultHttpDataSource.Factory().createDataSource(), cacheDir);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);

        // Runs only after the views exist, because playEpisode writes the title, the play button
        // and the episode buttons.
        playEpisode(start);
        // Posted on the view so that it runs after the first layout, when the buttons have places.
        episodeScroll.post(new BackgroundTask(this, episodeList, episodeScroll, 10));
        // Starts the tick loop, which keeps reposting itself until onDestroy.
        handler.post(tick);
    }

    // Starts episode i of the list: media, title, highlight, danmaku and history.
    void playEpisode(int i) {
        // Each call replaces the media source and prepares it again. A null url becomes an empty
        // uri, not an exception.
        current = i;
        VideoItem.Episode ep = episodes.get(i);
        currentUrl = ep.url;
        String epName = ep.name != null ? ep.name : "";
        titleView.setText((title != null ? title : "") + "  " + epName);
        player.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(currentUrl != null ? currentUrl : "")));
        player.prepare();
        player.setPlayWhenReady(true);
        playPauseBtn.setText("暂停");
        // The selected button gets the pink highlight and white text; all others are reset.
        for (int k = 0; k < episodeButtons.size(); k++) {
            boolean sel = k == i;
            episodeButtons.get(k).setBackgroundColor(sel ? 0xFFE91E63 : 0xFFEEEEEE);
            episodeButtons.get(k).setTextColor(sel ? 0xFFFFFFFF : 0xFF333333);
        }
        // Danmaku are keyed by the episode's 1-based number within its source.
        danmakuView.loadDanmaku(ApiClient.baseUrl, vid, i + 1);
        HistoryManager.HistoryItem h = new HistoryManager.HistoryItem();
        h.id = vid;
        h.name = title;
        h.pic = pic;
        h.episode = epName;
        h.url = currentUrl;
        // Set here, so save leaves it as is; save stamps only a zero time.
        h.time = System.currentTimeMillis();
        // save moves this video to the front and replaces its older entry, so the history keeps
        // the last episode watched per video.
        new HistoryManager(this).save(h);
    }

    // Feeds the progress bar and the danmaku view every 500 ms.
    private void onTick() {
        // The d > 0 guard avoids dividing by zero while the duration is unknown. Position 45000,
        // buffer 60000 and duration 90000 give levels 500 and 666.
        long d = player.getDuration();
        if (d > 0) progressBar.setLevels((int) (player.getCurrentPosition() * 1000 / d),
                (int) (player.getBufferedPosition() * 1000 / d));
        // Runs on every tick, even while the duration is unknown.
        danmakuView.updatePlayback(player.getCurrentPosition(), player.isPlaying());
        handler.postDelayed(tick, 500);
    }

    // Sends the input as a danmaku and shows it at once; an empty text sends nothing.
    void send() {
        // Blank input is dropped before anything is sent.
        String text = danmakuInput.getText().toString().trim();
        if (text.isEmpty()) return;
        long pos = player.getCurrentPosition();
        // Uses current + 1, the same episode number playEpisode passes to loadDanmaku, and the
        // player position in milliseconds.
        DanmakuView.sendDanmaku(this, ApiClient.baseUrl, vid, current + 1, text, colorHex, danmakuType, danmakuSize, pos);
        // Shows the danmaku locally at once, without waiting for it to come back from the server.
        danmakuView.insertLocalDanmaku(text, colorHex, danmakuType, danmakuSize, pos);
        danmakuInput.setText("");
    }

    // ── Casting ──
    void startCastScan() {
        castStatus.setText("搜索设备…");
        // A new scan first stops the previous scanner, so only one runs.
        if (scanner != null) scanner.stop();
        scanner = new DlnaScanner(this);
        scanner.start(devices -> showDevices(devices));
    }

    void showDevices(List<DlnaDevice> devices) {
        castStatus.setText("");
        String[] labels = new String[devices.size()];
        for (int i = 0; i < labels.length; i++) {
            DlnaDevice d = devices.get(i);
            // A device without a label is shown by its name.
            labels[i] = d.label != null ? d.label : d.name;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("选择投屏设备");
        if (labels.length == 0) b.setMessage("未发现设备");
        else b.setItems(labels, (dlg, which) -> castTo(devices.get(which), labels[which]));
        b.show();
    }

    void castTo(DlnaDevice device, String label) {
        // Tears down any earlier session before starting a new one.
        stopCast();
        castStatus.setText("投屏中: " + label);
        // Read on the UI thread, so switching episodes during setup doesn't change what is cast.
        String url = currentUrl;
        // The relay binds a socket, so it is started off the UI thread; the controller calls back
        // on the main thread.
        GlobalExecutors.submit(() -> {
            try {
                // The relay reads playlists from the same cache folder the player writes into.
                HlsRelayServer r = new HlsRelayServer(new HlsPlaylistLoader(cacheDir, 4));
                r.start(device.ip);
                // The relay is stored before the controller is created, so stopCast can stop it
                // even if a later step fails. The fields are volatile because stopCast reads them
                // on the UI thread.
                relay = r;
                DlnaController c = new DlnaController(device.controlUrl);
                controller = c;
                c.cast(r.relayUrl(url), () -> castStatus.setText("投屏已结束"));
            } catch (Exception e) {
                // Any failure, including binding the relay socket, is shown with the exception
                // message on the UI thread.
                runOnUiThread(() -> castStatus.setText("投屏失败: " + e.getMessage()));
            }
        });
    }

    void stopCast() {
        // Stops the controller before the relay; both fields are cleared whether or not they were
        // set.
        if (controller != null) controller.stop();
        if (relay != null) relay.stop();
        controller = null;
        relay = null;
    }

    @Override
    public void onDestroy() {
        // Removes the pending tick first, so no tick runs against the released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        if (danmakuView != null) danmakuView.release();
        if (scanner != null) scanner.stop();
        stopCast();
        super.onDestroy();
    }

    // ── Helpers ──
    private Button makeButton(String text) {
        // Unlike MainActivity's version, it sets a 13sp text size and padding before ViewStyler
        // styles it.
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(13);
        btn.setAllCaps(false);
        btn.setPadding(dp(10), dp(4), dp(10), dp(4));
        ViewStyler.apply(btn);
        return btn;
    }

    private int dp(int v) {
        // Truncates to whole pixels: at density 1.5, dp(15) is 22.5 and becomes 22.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
