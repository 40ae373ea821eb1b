/*
 * Builds the home screen in code: three action buttons, two horizontal category rows (top level
 * and children) and a three-column grid with a floating scroll-to-top button. Categories come from
 * a JSON raw resource, and selecting one clears the grid and loads page 1 on GlobalExecutors.
 * Later pages are requested from outside through the static entry points, which read and change
 * the shared paging state (tid, page, loadingMore, hasMore). Results come back on the UI thread
 * and are dropped if the category changed meanwhile. The guestbook and history dialogs do their
 * network work on the pool and touch views only through runOnUiThread.
 */
package com.cydanix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydanix.app2.pure.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTask;
import unnamed.DispatchRunnable;
import unnamed.ImageBinder;
import unnamed.ProgressSeekListener;
import unnamed.SpacingDecoration;
import unnamed.ViewStyler;

/**
 * Home screen: category tabs over a three-column grid of recommended videos, with search,
 * history and guestbook buttons. Loading runs on the shared network pool.
 */
public class MainActivity extends AppCompatActivity {
    private RecyclerView grid;
    private VideoCardAdapter adapter;
    private Button scrollTopButton;
    private LinearLayout tabBar, childBar;
    private final ArrayList<ApiClient.Category> categories = new ArrayList<>();
    /**
     * Id of the selected category; loadPage accepts only results fetched for this id.
     */
    private String tid = "0";
    /**
     * Last page that loaded without error; loadMoreVideos asks for the one after it.
     */
    private int page = 1;
    /**
     * True from submitting a page request until its result arrives for the same category, so
     * callers can check it before asking for more.
     */
    private boolean loadingMore = false;
    /**
     * Cleared when a page comes back empty and set again when a category is selected.
     */
    private boolean hasMore = true;
    private HistoryManager history;
    /**
     * Replaced by each successful fetch; when gbookError is non-null it is shown instead.
     */
    private ArrayList<ApiClient.GbookItem> gbookItems = new ArrayList<>();
    private String gbookError;
    /**
     * These two point at the views of the most recently opened guestbook dialog.
     */
    private EditText gbookName;
    private TextView gbookText;

    // Entry points used by the listener and task classes
    public static VideoCardAdapter getAdapter(MainActivity activity) {
        return activity.adapter;
    }

    public static boolean hasMoreVideos(MainActivity activity) {
        return activity.hasMore;
    }

    public static boolean isLoadingMore(MainActivity activity) {
        return activity.loadingMore;
    }

    /**
     * Does not check hasMore or loadingMore itself; with page 3 loaded it requests page 4 of the
     * current category.
     */
    public static void loadMoreVideos(MainActivity activity) {
        activity.loadPage(activity.page + 1);
    }

    public static View getScrollTopButton(MainActivity activity) {
        return activity.scrollTopButton;
    }

    /**
     * Only the video id goes to DetailActivity, as the "id" extra.
     */
    public static void dispatchItemClick(MainActivity activity, VideoItem item, int pos) {
        Intent i = new Intent(activity, DetailActivity.class);
        i.putExtra("id", item.id);
        activity.startActivity(i);
    }

    /**
     * Blocking fetch of guestbook page 1, so it must run off the UI thread. On failure gbookItems
     * keeps its previous contents and the error text carries the exception message, which may
     * itself be null. The views are touched only inside runOnUiThread.
     */
    public static void loadGbookInBackground(MainActivity activity, ProgressBar progress) {
        try {
            activity.gbookItems = ApiClient.fetchGuestbook(1);
            activity.gbookError = null;
        } catch (Exception e) {
            activity.gbookError = "加载失败: " + e.getMessage();
        }
        activity.runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            new DispatchRunnable(22, activity, activity.gbookText).run();
        });
    }

    /**
     * An error string wins over the list. Each entry becomes name, two spaces, time, a newline,
     * the message and a blank line; trim drops the last blank line, and an empty list shows a
     * placeholder.
     */
    public static void updateTextView(MainActivity activity, TextView view) {
        if (activity.gbookError != null) {
            view.setText(activity.gbookError);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ApiClient.GbookItem g : activity.gbookItems) {
            sb.append(g.uname).append("  ").append(g.dtime).append('\n').append(g.msg).append("\n\n");
        }
        view.setText(sb.length() > 0 ? sb.toString().trim() : "暂无留言");
    }

    /**
     * Posts the nickname (may be empty) and the message, both trimmed. A failure only adds a
     * toast: in both cases the input is then cleared and the list reload is submitted again.
     */
    public static void resetGbookDialog(MainActivity activity, EditText input, ProgressBar progress) {
        try {
            ApiClient.postGuestbookMessage(activity.gbookName.getText().toString().trim(),
                    input.getText().toString().trim());
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show());
        }
        activity.runOnUiThread(() -> {
            input.setText("");
            progress.setVisibility(View.VISIBLE);
            GlobalExecutors.submit(new DispatchRunnable(21, activity, progress));
        });
    }

    /**
     * Fetches the detail again and plays the first episode whose url equals the stored one, else
     * the first episode. The dialog is passed in a one-element array because it is created after
     * the click listener. An empty episode list or an episode with a null url throws and ends in
     * the failure toast.
     */
    public static void playHistoryItemAsync(MainActivity activity, AlertDialog[] dialog, HistoryManager.HistoryItem item) {
        try {
            VideoItem video = ApiClient.fetchDetail(item.id);
            VideoItem.Episode found = null;
            for (VideoItem.Episode ep : video.episodes) {
                // The found == null test keeps the first match when several episodes share a url.
                if (found == null && ep.url.equals(item.url)) found = ep;
            }
            Intent pi = DetailActivity.playIntent(activity, video, found != null ? found : video.episodes.get(0));
            activity.runOnUiThread(() -> {
                activity.startActivity(pi);
                dialog[0].dismiss();
            });
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Truncates: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Set before any view is built, so images bound later use the images folder in the app
        // cache.
        ImageBinder.diskCacheDir = new File(getCacheDir(), "images");
        history = new HistoryManager(this);
        // Must run before the views: the last two lines of onCreate read categories.get(0). On a
        // read failure the fallback adds one entry.
        readCategories();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(dp(6), dp(6), dp(6), 0);
        actions.addView(makeButton("搜索", v -> startActivity(new Intent(this, SearchActivity.class))));
        actions.addView(makeButton("历史", v -> showHistoryDialog()));
        actions.addView(makeButton("留言", v -> showGbookDialog()));
        root.addView(actions);

        tabBar = new LinearLayout(this);
        root.addView(scrollRow(tabBar));
        childBar = new LinearLayout(this);
        root.addView(scrollRow(childBar));

        FrameLayout gridFrame = new FrameLayout(this);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setPadding(dp(6), dp(6), dp(6), dp(6));
        grid.addItemDecoration(new SpacingDecoration(dp(4)));
        // The adapter's click listener holds this activity.
        adapter = new VideoCardAdapter(new ProgressSeekListener(16, this));
        grid.setAdapter(adapter);
        // The scroll listener reaches paging and the scroll-top button through the static entry
        // points above.
        grid.addOnScrollListener(new GridScrollListener(this));
        gridFrame.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scrollTopButton = makeButton("顶部", v -> grid.scrollToPosition(0));
        scrollTopButton.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT; the button floats at the bottom end corner of the grid.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, dp(16), dp(16));
        gridFrame.addView(scrollTopButton, lp);
        // Height 0 with weight 1 gives the grid frame all height left under the rows.
        root.addView(gridFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // The top row starts with the first category marked and its first page loading.
        showTabs(tabBar, categories, categories.get(0));
        selectCategory(categories.get(0));
    }

    // The category tree is a data file shipped as a raw resource
    private void readCategories() {
        // The "\\A" delimiter makes next() return the whole stream as one token. An empty file
        // throws there and falls back. If an entry fails midway, the entries read so far stay and
        // the fallback is appended after them.
        try (Scanner sc = new Scanner(getResources().openRawResource(R.raw.categories), "UTF-8")) {
            JSONArray arr = new JSONArray(sc.useDelimiter("\\A").next());
            for (int i = 0; i < arr.length(); i++) {
                categories.add(readCategory(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            categories.add(new ApiClient.Category("0", "推荐"));
        }
    }

    /**
     * Recurses into "children"; a category without that array is a leaf. A missing id or name
     * throws up to readCategories.
     */
    private static ApiClient.Category readCategory(JSONObject o) throws Exception {
        ApiClient.Category c = new ApiClient.Category(o.getString("id"), o.getString("name"));
        JSONArray kids = o.optJSONArray("children");
        for (int i = 0; kids != null && i < kids.length(); i++) {
            c.children.add(readCategory(kids.getJSONObject(i)));
        }
        return c;
    }

    /**
     * The returned scroll view is the row's parent, which showTabs hides when the row is empty.
     */
    private HorizontalScrollView scrollRow(LinearLayout row) {
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        row.setPadding(dp(6), dp(4), dp(6), dp(4));
        hsv.addView(row);
        return hsv;
    }

    private Button makeButton(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        ViewStyler.apply(b);
        return b;
    }

    // Fills a tab row and marks the selected entry
    private void showTabs(LinearLayout bar, List<ApiClient.Category> list, ApiClient.Category selected) {
        // Selection is by identity (==), so null marks nothing. A top-row click rebuilds both
        // rows, with the child row showing the chosen category's children unmarked. A child-row
        // click re-marks only that row. Either way the clicked category is loaded, and the row's
        // scroll wrapper is hidden when the list is empty.
        bar.removeAllViews();
        for (ApiClient.Category c : list) {
            TextView tab = new TextView(this);
            tab.setText(c.name);
            tab.setTextSize(15);
            tab.setPadding(dp(12), dp(6), dp(12), dp(6));
            boolean sel = c == selected;
            tab.setBackgroundColor(sel ? 0xFFE91E63 : 0xFFEEEEEE);
            tab.setTextColor(sel ? 0xFFFFFFFF : 0xFF333333);
            tab.setOnClickListener(v -> {
                if (bar == tabBar) {
                    showTabs(tabBar, categories, c);
                    showTabs(childBar, c.children, null);
                } else {
                    showTabs(childBar, list, c);
                }
                selectCategory(c);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(4), 0, dp(4), 0);
            bar.addView(tab, lp);
        }
        ((View) bar.getParent()).setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The grid is cleared at once; page is not reset here but set to 1 when page 1 arrives.
     */
    private void selectCategory(ApiClient.Category c) {
        tid = c.id;
        hasMore = true;
        adapter.setItems(new ArrayList<>());
        loadPage(1);
    }

    // Page 1 replaces the grid; later pages are appended until one comes back empty
    private void loadPage(int p) {
        // Captures tid so a late result for another category is thrown away. Switching from "1" to
        // "2" while page 2 of "1" loads: the callback sees "1" ≠ "2" and returns without touching
        // loadingMore or the grid.
        String forTid = tid;
        loadingMore = true;
        GlobalExecutors.submit(() -> {
            ArrayList<VideoItem> items;
            try {
                items = ApiClient.fetchRecommended(p, forTid);
            } catch (Exception e) {
                // Null marks a failed request, unlike an empty page. page stays the same, so the
                // next loadMoreVideos retries it.
                items = null;
            }
            ArrayList<VideoItem> result = items;
            runOnUiThread(() -> {
                if (!forTid.equals(tid)) return;
                loadingMore = false;
                if (result == null) return;
                page = p;
                // An empty page ends paging. It still goes to the adapter, so an empty page 1
                // leaves the grid empty.
                if (result.isEmpty()) hasMore = false;
                if (p == 1) adapter.setItems(result);
                else adapter.addItems(result);
            });
        });
    }

    /**
     * Points gbookText and gbookName at this dialog's views, then shows the dialog and starts the
     * first list load.
     */
    private void showGbookDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        ProgressBar progress = new ProgressBar(this);
        box.addView(progress);
        ScrollView sv = new ScrollView(this);
        gbookText = new TextView(this);
        gbookText.setTextColor(0xFF333333);
        sv.addView(gbookText);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));
        gbookName = new EditText(this);
        gbookName.setHint("昵称（可空）");
        box.addView(gbookName);
        EditText input = new EditText(this);
        input.setHint("留言内容");
        box.addView(input);
        box.addView(makeButton("发送", v -> {
            // Blank input sends nothing; the progress bar shows while the send task runs on the
            // pool.
            if (input.getText().toString().trim().isEmpty()) return;
            progress.setVisibility(View.VISIBLE);
            GlobalExecutors.submit(new BackgroundTask(this, input, progress, 8));
        }));
        new AlertDialog.Builder(this).setTitle("留言板").setView(box)
                .setNegativeButton("关闭", null).show();
        // Submitted after show(); the progress bar is visible until the load finishes.
        GlobalExecutors.submit(new DispatchRunnable(21, this, progress));
    }

    private void showHistoryDialog() {
        // Read once when the dialog opens; the click index maps straight into this list.
        List<HistoryManager.HistoryItem> items = history.getAll();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            HistoryManager.HistoryItem h = items.get(i);
            // A null name becomes the text "null" through string concatenation; a null episode
            // adds nothing.
            labels[i] = h.name + "  " + (h.episode != null ? h.episode : "");
        }
        // Lets the click lambda reach the dialog that is only created at the end of this method.
        AlertDialog[] dialog = new AlertDialog[1];
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("观看历史")
                .setNegativeButton("关闭", null);
        if (labels.length == 0) b.setMessage("暂无记录");
        else b.setItems(labels, (d, which) ->
                GlobalExecutors.submit(new BackgroundTask(this, dialog, items.get(which), 9)));
        dialog[0] = b.show();
    }
}
