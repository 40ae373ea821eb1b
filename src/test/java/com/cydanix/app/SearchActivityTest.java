package com.cydanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydanix.stubs.Backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static int count(String kw, int page) {
        return TestSupport.asked("pg=" + page + "&wd=" + URLEncoder.encode(kw, StandardCharsets.UTF_8));
    }

    @Test
    public void searchListsMatchesSearchesAgainOnChangeAndOpensDetail() throws Exception {
        Backend b = TestSupport.backend();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = MainActivityTest.find(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        RecyclerView grid = MainActivityTest.find(a.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
        RecyclerView.Adapter<?> adapter = grid.getAdapter();

        // typing searches as the text changes
        input.setText("龙");
        TestSupport.await(() -> adapter.getItemCount() == 4);
        // the IME search action searches again
        int before = count("龙", 1);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> count("龙", 1) > before && !SearchActivity.isLoadingMore(a));
        assertEquals(4, adapter.getItemCount());
        // a changed keyword replaces the list
        input.setText("海");
        TestSupport.await(() -> adapter.getItemCount() == 2);
        assertEquals("22", ((VideoCardAdapter) adapter).getItem(0).id);
        // a keyword replaced while its search runs adds nothing
        input.setText("龙");
        input.setText("海");
        ThreadPoolExecutor pool = (ThreadPoolExecutor) GlobalExecutors.network();
        TestSupport.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !SearchActivity.isLoadingMore(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
        // an empty keyword searches nothing
        int all = b.requests.size();
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> !SearchActivity.isLoadingMore(a));
        assertEquals(all, b.requests.size());
        assertEquals(2, adapter.getItemCount());

        TestSupport.await(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("22", next.getStringExtra("id"));
    }

    @Test
    public void endOfListLoadsNextPageUntilAShortPage() throws Exception {
        TestSupport.backend();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = MainActivityTest.find(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        RecyclerView grid = MainActivityTest.find(a.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();

        input.setText("星");
        TestSupport.await(() -> grid.getAdapter().getItemCount() >= 20);
        grid.scrollToPosition(19);
        TestSupport.await(() -> grid.getAdapter().getItemCount() == 29);
        grid.scrollToPosition(28);
        TestSupport.await(() -> lm.findLastVisibleItemPosition() == 28);
        assertFalse(SearchActivity.isLoadingMore(a));
        assertEquals(1, count("星", 2));
        assertEquals(0, count("星", 3));
    }
}
