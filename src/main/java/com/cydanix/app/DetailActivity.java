/*
 * Shows the detail screen for one video. onCreate reads the "id" extra, builds a scrolling
 * vertical layout holding a progress bar, and hands fetchVideo to the shared pool. fetchVideo
 * loads the item off the main thread, then posts either buildUI or showLoadError back to the UI
 * thread. buildUI renders the poster, title, metadata and description, groups episodes by display
 * source name into episodeGroups, and creates one source button per group above a grid of
 * episodes. switchSource and updateSourceButtons keep selectedFlag, the grid and the button colors
 * in step, and play launches the player through playIntent.
 */
package com.cydanix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ImageBinder;
import unnamed.ViewStyler;
import unnamed.HtmlConverter;

public class DetailActivity extends AppCompatActivity {

    private LinearLayout root, episodeContainer;
    private ProgressBar loading;
    private VideoItem video;
    /**
     * Maps each display source name to its episodes in first-seen order, except that 高速 is moved
     * to the front; this order sets the order of the source buttons.
     */
    private LinkedHashMap<String, ArrayList<VideoItem.Episode>> episodeGroups;
    /**
     * Holds one source button per key of episodeGroups, which updateSourceButtons recolors by
     * comparing each key with selectedFlag.
     */
    private LinkedHashMap<String, TextView> sourceBtnMap = new LinkedHashMap<>();
    /**
     * Display name of the source whose episodes are shown; it stays null until buildUI picks a
     * first group.
     */
    private String selectedFlag = null;

    /**
     * Maps raw episode flags to the display names used as group keys, and flags not listed show as
     * themselves. bili and bilibili share one name, so their episodes merge into a single group.
     */
    private static final Map<String, String> FLAG_NAMES = new HashMap<String, String>();
    static {
        FLAG_NAMES.put("ffm3u8", "高速");
        FLAG_NAMES.put("wsym3u8", "高速二");
        FLAG_NAMES.put("lzm3u8", "量子");
        FLAG_NAMES.put("jinyingm3u8", "金鹰m3u8");
        FLAG_NAMES.put("tpm3u8", "淘云");
        FLAG_NAMES.put("xlm3u8", "云播");
        FLAG_NAMES.put("zuidam3u8", "zd资源");
        FLAG_NAMES.put("ukm3u8", "u酷");
        FLAG_NAMES.put("rym3u8", "如意");
        FLAG_NAMES.put("1080zyk", "优质");
        FLAG_NAMES.put("wolong", "卧龙");
        // 第三方平台
        FLAG_NAMES.put("bili", "哔哩哔哩");
        FLAG_NAMES.put("bilibili", "哔哩哔哩");
        FLAG_NAMES.put("youku", "优酷视频");
        FLAG_NAMES.put("qq", "腾讯视频");
        FLAG_NAMES.put("qiyi", "奇艺视频");
        FLAG_NAMES.put("mgtv", "芒果视频");
        FLAG_NAMES.put("sohu", "搜狐视频");
        FLAG_NAMES.put("letv", "乐视视频");
        FLAG_NAMES.put("pptv", "PPTV视频");
        FLAG_NAMES.put("sina", "新浪视频");
        FLAG_NAMES.put("cntv", "央视视频");
        FLAG_NAMES.put("pps", "pps视频");
        FLAG_NAMES.put("acfun", "ACfun视频");
        FLAG_NAMES.put("rrmj", "人人美剧");
        FLAG_NAMES.put("funshion", "风行影音");
        FLAG_NAMES.put("kankan", "迅雷看看");
        FLAG_NAMES.put("sdm3u8", "闪电");
        FLAG_NAMES.put("yparse", "云解析");
    }

    // Entry points used by the dispatch classes
    public static void handleError(DetailActivity activity, Exception e) {
        // showLoadError touches views, so this entry point must be called on the UI thread.
        activity.showLoadError(e);
    }

    public static void handleResult(DetailActivity activity, String id) {
        // Runs fetchVideo on the caller's thread; fetchVideo posts its own view work with
        // runOnUiThread, so it may be called from a background thread.
        activity.fetchVideo(id);
    }

    @Override
    public void onCreate(Bundle bi) {
        super.onCreate(bi);
        String id = getIntent().getStringExtra("id");
        // Without an id there is nothing to fetch, so the screen closes before any layout is
        // built.
        if (id == null) { finish(); return; }

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);

        // On API 35 and up, a spacer as tall as the status bar is placed above the content and
        // filled with the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View statusSpacer = new View(this);
            statusSpacer.setBackgroundColor(0xFFC2185B);
            statusSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
            outer.addView(statusSpacer);
        }

        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        loading = new ProgressBar(this);
        root.addView(loading);

        sv.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 makes the ScrollView take all the height left below the
        // optional spacer.
        outer.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);

        GlobalExecutors.submit(() -> fetchVideo(id));
    }

    // ── Fetch ──
    private void fetchVideo(String id) {
        // Any exception from the fetch replaces the detail UI with an error message, and both
        // outcomes are posted to the UI thread because they change views.
        try {
            video = ApiClient.fetchDetail(id);
            runOnUiThread(() -> buildUI());
        } catch (Exception e) {
            runOnUiThread(() -> showLoadError(e));
        }
    }

    private void showLoadError(Exception e) {
        // Hides the spinner and appends the message to root; nothing already in root is removed.
        loading.setVisibility(View.GONE);
        TextView err = new TextView(this);
        err.setText("加载失败: " + e.getMessage());
        err.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.addView(err);
    }

    // ── UI ──
    private void buildUI() {
        loading.setVisibility(View.GONE);
        // A null result leaves only the hidden spinner, so the screen stays blank.
        if (video == null) return;

        // Poster
        ImageView poster = new ImageView(this);
        poster.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageBinder.load(poster, video.pic);
        root.addView(poster);

        // QQ Group notice
        TextView notice = new TextView(this);
        notice.setText("\uD83D\uDCE2 示例服务器，真正免费公益传奇 QQ群:123456789");
        notice.setTextSize(13);
        notice.setTextColor(0xFFFFFFFF);
        notice.setBackgroundColor(0xFFE91E63);
        notice.setPadding(dp(12), dp(6), dp(12), dp(6));
        root.addView(notice);

        // Title + Episode Count
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setPadding(dp(12), dp(8), dp(12), 0);
        TextView title = new TextView(this);
        title.setText(video.name != null ? video.name : "未知");
        title.setTextSize(19);
        title.setTextColor(0xFF333333);
        title.setTypeface(null, Typeface.BOLD);
        titleRow.addView(title);

        // Episode count
        int maxEpCount = 0;
        // Counts episodes per display source and keeps the largest count. For example, sources
        // with 12 and 10 episodes give 12. When every source has a single episode, no count label
        // is added.
        if (video.episodes != null) {
            Map<String,Integer> gc = new HashMap<>();
            for (VideoItem.Episode ep : video.episodes) {
                String fn = resolveFlagName(ep.flag);
                int c = gc.containsKey(fn) ? gc.get(fn) + 1 : 1;
                gc.put(fn, c);
                if (c > maxEpCount) maxEpCount = c;
            }
        }
        if (maxEpCount > 1) {
            String note = video.note != null ? video.note : "";
            // A note containing 完, which also covers 完结, marks the series as finished and shows a
            // blue total count; any other note shows a red "updated to" count.
            boolean isFinal = note.contains("完结") || note.contains("完");
            TextView epInfo = new TextView(this);
            epInfo.setText(isFinal ? " [共"+maxEpCount+"集]" : " [更新至"+maxEpCount+"集]");
            epInfo.setTextSize(14);
            epInfo.setTextColor(isFinal ? 0xFF2196F3 : 0xFFE53935);
            epInfo.setPadding(dp(4), dp(2), 0, 0);
            titleRow.addView(epInfo);
        }
        root.addView(titleRow);

        // Meta row
        StringBuilder meta = new StringBuilder();
        // Two spaces follow each present field except lang. If all four fields are null the
        // builder stays empty and no row is added.
        if (video.type != null) meta.append(video.type).append("  ");
        if (video.year != null) meta.append(video.year).append("  ");
        if (video.area != null) meta.append(video.area).append("  ");
        if (video.lang != null) meta.append(video.lang);
        if (meta.length() > 0)
            root.addView(makeText(meta.toString(), 12, 0xFF888888, 2));

        // Director / Cast
        if (video.director != null)
            root.addView(makeText("导演: " + video.director, 12, 0xFF888888, 1));
        if (video.actor != null)
            root.addView(makeText("主演: " + video.actor, 12, 0xFF888888, 1));

        // Description
        if (video.des != null && !video.des.isEmpty()) {
            View div = new View(this);
            div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            div.setBackgroundColor(0xFFE0E0E0);
            root.addView(div);
            // On API 24 and up the text goes through HtmlConverter, and on older versions through
            // the framework Html.fromHtml; either way the result is turned into plain text.
            String descRaw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? HtmlConverter.fromHtml(video.des).toString()
                    : Html.fromHtml(video.des).toString();
            // Strips any tag text or named entity left after conversion, such as a literal "<br>"
            // or "&nbsp;". If nothing remains, the heading is skipped as well.
            descRaw = descRaw.replaceAll("<[^>]*>", "").replaceAll("&[a-z]+;", "").trim();
            if (!descRaw.isEmpty()) {
                root.addView(makeText("简介", 14, 0xFF333333, 8));
                root.addView(makeText(descRaw, 12, 0xFF666666, 1));
            }
        }

        // Divider before episodes
        View episodeDivider = new View(this);
        episodeDivider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        episodeDivider.setBackgroundColor(0xFFE0E0E0);
        root.addView(episodeDivider);

        // With no episodes only a notice is shown, and episodeGroups, episodeContainer and
        // selectedFlag are not set.
        if (video.episodes.isEmpty()) {
            root.addView(makeText("暂无播放地址", 13, 0xFF999999, 10));
            return;
        }

        // ── 分组播放源 ──
        episodeGroups = new LinkedHashMap<>();
        // Grouping by display name rather than raw flag merges flags that map to the same name,
        // and the LinkedHashMap keeps the groups in first-seen order.
        for (VideoItem.Episode e : video.episodes) {
            String flag = resolveFlagName(e.flag);
            ArrayList<VideoItem.Episode> list = episodeGroups.get(flag);
            if (list == null) { list = new ArrayList<>(); episodeGroups.put(flag, list); }
            list.add(e);
        }

        // 把高速排第一
        if (episodeGroups.containsKey("高速") && episodeGroups.size() > 1) {
            ArrayList<VideoItem.Episode> fast = episodeGroups.remove("高速");
            LinkedHashMap<String, ArrayList<VideoItem.Episode>> reordered = new LinkedHashMap<>();
            reordered.put("高速", fast);
            reordered.putAll(episodeGroups);
            episodeGroups = reordered;
        }

        // 播放源按钮横向滚动
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setFocusable(false);
        LinearLayout flagBar = new LinearLayout(this);
        flagBar.setOrientation(LinearLayout.HORIZONTAL);
        flagBar.setPadding(dp(8), dp(8), dp(8), dp(4));

        // Cleared before refilling, so a repeated build does not keep buttons from an earlier
        // video.
        sourceBtnMap.clear();
        for (String flag : episodeGroups.keySet()) {
            TextView btn = new TextView(this);
            btn.setText(flag);
            btn.setTextSize(14);
            btn.setPadding(dp(14), dp(7), dp(14), dp(7));
            btn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(5), 0, dp(5), 0);
            btn.setLayoutParams(lp);
            // Each lambda captures that iteration's flag, so every button switches to its own
            // group.
            btn.setOnClickListener(v -> switchSource(flag));
            ViewStyler.apply(btn);
            sourceBtnMap.put(flag, btn);
            flagBar.addView(btn);
        }
        hsv.addView(flagBar);
        root.addView(hsv);

        // 分割线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        divider.setBackgroundColor(0xFFE0E0E0);
        root.addView(divider);

        // 集数网格容器
        episodeContainer = new LinearLayout(this);
        episodeContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(episodeContainer);

        // After the reordering, 高速 is already first when present, so this picks the first group
        // either way. The map is not empty because the episode list was not empty.
        selectedFlag = episodeGroups.containsKey("高速")
                ? "高速" : episodeGroups.keySet().iterator().next();
        // The grid is built first and the button colors are updated after, the same order
        // switchSource uses.
        showEpisodes(selectedFlag);
        updateSourceButtons();
    }

    // ── 显示集数网格（4列，滚动交给外层ScrollView） ──
    private void showEpisodes(String flag) {
        // Rows from the previously selected source are dropped before the new grid is built.
        episodeContainer.removeAllViews();
        ArrayList<VideoItem.Episode> eps = episodeGroups.get(flag);
        if (eps == null) return;

        int cols = 4;
        LinearLayout row = null;
        for (int i = 0; i < eps.size(); i++) {
            // A new row starts every 4 episodes, so 10 episodes give rows of 4, 4 and 2. Width 0
            // with weight 1 splits each row evenly, so the two buttons in the last row come out
            // wider.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(6), 0, dp(6), 0);
                episodeContainer.addView(row);
            }
            VideoItem.Episode ep = eps.get(i);
            Button btn = new Button(this);
            // An unnamed episode is labeled by its 1-based position within this source, so index 2
            // shows 第3集.
            btn.setText((ep.name != null && !ep.name.isEmpty()) ? ep.name : "第"+(i+1)+"集");
            btn.setTextSize(11);
            btn.setPadding(dp(4), dp(4), dp(4), dp(4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            btn.setLayoutParams(lp);
            btn.setAllCaps(false);
            ViewStyler.apply(btn);
            btn.setOnClickListener(v -> play(ep));
            row.addView(btn);
        }
    }

    // ── 切换播放源 ──
    private void switchSource(String flag) {
        // Tapping the source that is already selected does nothing, so the grid is not rebuilt.
        if (flag.equals(selectedFlag)) return;
        selectedFlag = flag;
        showEpisodes(selectedFlag);
        updateSourceButtons();
    }

    // ── 更新播放源按钮选中状态 ──
    private void updateSourceButtons() {
        for (Map.Entry<String, TextView> e : sourceBtnMap.entrySet()) {
            // The selected button gets the accent background and white text, and every other
            // button gets grey with dark text.
            boolean sel = e.getKey().equals(selectedFlag);
            e.getValue().setBackgroundColor(sel ? 0xFFE91E63 : 0xFFEEEEEE);
            e.getValue().setTextColor(sel ? 0xFFFFFFFF : 0xFF333333);
        }
    }

    // ── Helpers ──
    private String resolveFlagName(String flag) {
        // Null and empty flags all fall into one default group.
        if (flag == null || flag.isEmpty()) return "默认";
        String name = FLAG_NAMES.get(flag);
        return (name != null) ? name : flag;
    }

    private int getStatusBarHeight() {
        // Looks up the platform's status bar height resource and falls back to 24dp if no such
        // resource is found.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return getResources().getDimensionPixelSize(id);
        return dp(24);
    }

    private int dp(int v) {
        // Scales by screen density and truncates the result, so 16dp at density 2.75 gives 44px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private TextView makeText(String text, float size, int color, int topDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        // topDp sets only the top padding; the sides are fixed at 12dp and the bottom is 0.
        tv.setPadding(dp(12), dp(topDp), dp(12), 0);
        return tv;
    }

    private void play(VideoItem.Episode ep) {
        // Tapping an episode that has no URL does nothing.
        if (ep.url == null || ep.url.isEmpty()) return;
        startActivity(playIntent(this, video, ep));
    }

    // The player intent for one episode of a video; the history dialog builds it the same way
    static Intent playIntent(Context ctx, VideoItem video, VideoItem.Episode ep) {
        // The flag extra defaults to ffm3u8 when the episode has none, and the extras carry the
        // video's name, id, tid and picture along with the episode name.
        Intent pi = new Intent(ctx, PlayerActivity.class);
        pi.putExtra("url", ep.url);
        pi.putExtra("flag", (ep.flag != null && !ep.flag.isEmpty()) ? ep.flag : "ffm3u8");
        pi.putExtra("title", video != null ? video.name : "");
        pi.putExtra("episode", ep.name);
        pi.putExtra("vid", video != null ? video.id : "");
        pi.putExtra("tid", video != null ? video.tid : "");
        pi.putExtra("pic", video != null ? video.pic : "");
        String epFlag = ep.flag != null ? ep.flag : "";
        // Walks the flat list up to ep, matched by identity. epIdx becomes ep's position in the
        // whole list, or -1 if ep is not found. inSourceNum is one plus the number of earlier
        // episodes with the same raw flag, where null and empty count as equal. For example, with
        // flags [a, b, a, a] and ep as the fourth entry, epIdx is 3 and inSourceNum is 3.
        int epIdx = -1, inSourceNum = 1;
        for (int i = 0; i < video.episodes.size(); i++) {
            VideoItem.Episode e = video.episodes.get(i);
            if (e == ep) { epIdx = i; break; }
            String eFlag = e.flag != null ? e.flag : "";
            if (eFlag.equals(epFlag)) inSourceNum++;
        }
        pi.putExtra("episodeIndex", epIdx);
        pi.putExtra("inSourceEpisodeNum", inSourceNum);
        pi.putExtra("episodeTotal", video.episodes.size());
        try {
            // The whole episode list across every source goes to the player as a JSON string. If
            // building it throws, the extra is left out and the intent is still returned.
            JSONArray eps = new JSONArray();
            for (VideoItem.Episode ep2 : video.episodes) {
                JSONObject o = new JSONObject();
                o.put("name", ep2.name); o.put("url", ep2.url); o.put("flag", ep2.flag);
                eps.put(o);
            }
            pi.putExtra("episodes", eps.toString());
        } catch (Exception ignored) {}
        return pi;
    }
}
