/*
 * Shows a keyword search box above a three-column grid of video cards and pages through the
 * results. search either clears or keeps the collected results, sets the loading flag and submits
 * a SearchTask built with the keyword to GlobalExecutors. fetchResults calls the API and posts the
 * items to the UI thread through runOnUiThread. page, lastKeyword, loadingMore and hasMore form
 * the shared state that the static methods expose to helper classes. loadMore raises page before
 * an appending search, and finishLoading steps it back and clears the loading flag.
 */
package com.cydanix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import unnamed.EditorActionListener;
import unnamed.SearchTextWatcher;
import unnamed.ProgressSeekListener;
import unnamed.SearchScrollListener;
import unnamed.SearchTask;
import unnamed.SpacingDecoration;
import unnamed.UiUpdateTask;

public class SearchActivity extends AppCompatActivity {
    private RecyclerView grid;
    private VideoCardAdapter adapter;
    /**
     * Results accumulated across pages; showResults hands this same list object to the adapter.
     */
    private ArrayList<VideoItem> results = new ArrayList<VideoItem>();
    /**
     * 1-based page for the current keyword; reset to 1 when a new keyword is entered.
     */
    private int page = 1;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    /**
     * Keyword of the latest search; replies for any other keyword are dropped.
     */
    private String lastKeyword = "";

    // Entry points used by the listener and task classes
    public static boolean dispatchEditorAction(SearchActivity activity, EditText input, TextView view, int actionId,
            KeyEvent event) {
        return activity.handleEditorAction(input, view, actionId, event);
    }

    public static void dispatchItemClick(SearchActivity activity, VideoItem item, int pos) {
        activity.onItemClick(item, pos);
    }

    public static void dispatchFetch(SearchActivity activity, String kw) {
        activity.fetchResults(kw);
    }

    public static void dispatchFinishLoading(SearchActivity activity) {
        activity.finishLoading();
    }

    public static boolean hasMoreResults(SearchActivity activity) {
        return activity.hasMore;
    }

    public static String getLastKeyword(SearchActivity activity) {
        return activity.lastKeyword;
    }

    public static boolean isLoadingMore(SearchActivity activity) {
        return activity.loadingMore;
    }

    public static void setLastKeyword(SearchActivity activity, String lastKeyword) {
        activity.lastKeyword = lastKeyword;
    }

    public static void resetPage(SearchActivity activity) {
        activity.page = 1;
    }

    public static void requestLoadMore(SearchActivity activity) {
        activity.loadMore();
    }

    /**
     * Starts a fresh search that clears earlier results; page is left as it is.
     */
    public static void startSearch(SearchActivity activity, String keyword) {
        activity.search(keyword, false);
    }

    /**
     * Converts dp to px by display density, truncating; e.g. 16 dp at density 2.75 is 44 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        EditText input = new EditText(this);
        input.setHint("输入影片名称搜索");
        input.setTextSize(15);
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        input.setBackgroundColor(0xFFF5F5F5);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new EditorActionListener(this, input, 1));
        root.addView(input);

        grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setPadding(dp(6), dp(6), dp(6), dp(6));
        grid.addItemDecoration(new SpacingDecoration(dp(4)));
        root.addView(grid, new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        setContentView(root);

        adapter = new VideoCardAdapter(new ProgressSeekListener(17, this));
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new SearchScrollListener(this));
        input.addTextChangedListener(new SearchTextWatcher(2, this));
    }

    // Search on the IME search action or the Enter key
    private boolean handleEditorAction(EditText input, TextView view, int actionId, KeyEvent event) {
        // Accepts either the IME search action or an Enter key event. Anything else returns false,
        // so the default handling runs.
        if (actionId != EditorInfo.IME_ACTION_SEARCH
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        // Enter comes as a key-down and a key-up; only the down searches
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Blank or whitespace-only input starts no search, but the action is still consumed.
        String keyword = input.getText().toString().trim();
        if (!keyword.isEmpty()) {
            lastKeyword = keyword;
            page = 1;
            search(keyword, false);
        }
        return true;
    }

    /**
     * Opens DetailActivity with the item's id as the "id" extra.
     */
    private void onItemClick(VideoItem item, int pos) {
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("id", item.id);
        startActivity(i);
    }

    /**
     * page is stepped before the search, so the request asks for the next page under the same
     * keyword and appends to the results.
     */
    private void loadMore() {
        page++;
        search(lastKeyword, true);
    }

    /**
     * With append false, results is emptied before the request is sent. loadingMore is set here
     * and cleared by showResults or finishLoading.
     */
    private void search(final String keyword, final boolean append) {
        if (!append) {
            results.clear();
        }
        loadingMore = true;
        GlobalExecutors.submit(new SearchTask(9, this, keyword));
    }

    private void fetchResults(final String kw) {
        try {
            // A null tid and a null sort mean only the keyword and page are sent.
            ArrayList<VideoItem> items = ApiClient.searchVideos(null, kw, null, page);
            // Results of a keyword that a newer search has replaced are dropped
            runOnUiThread(() -> {
                if (kw.equals(lastKeyword))
                    showResults(items);
            });
        } catch (Exception e) {
            runOnUiThread(new UiUpdateTask(29, this));
        }
    }

    private void showResults(ArrayList<VideoItem> items) {
        results.addAll(items);
        // A full page counts as at least 20 items; a shorter page sets hasMore false for this
        // keyword.
        hasMore = items.size() >= 20;
        // Rebinding the whole list covers both a cleared list and an appended page, at the cost of
        // a full refresh.
        adapter.setItems(results);
        loadingMore = false;
    }

    private void finishLoading() {
        // The failed page is asked for again on the next scroll
        if (page > 1)
            page--;
        loadingMore = false;
    }
}
