package com.cydanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ImageBinder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static TextView text(View root, String label) {
        for (TextView t : find(root, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().equals(label)) return t;
        }
        throw new AssertionError("no view says " + label);
    }

    static TextView containing(View root, String part) {
        for (TextView t : find(root, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().contains(part)) return t;
        }
        return null;
    }

    private static RecyclerView grid(MainActivity a) {
        return find(a.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
    }

    /** Native graphics, as the start runs, so posters are real files read back from the disk cache. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeGridLoadsPagesScrollsBackAndOpensDetail() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(a);
        VideoCardAdapter adapter = MainActivity.getAdapter(a);
        TestSupport.await(() -> adapter.getItemCount() > 0);
        int first = adapter.getItemCount();
        VideoCardAdapter.ViewHolder h = (VideoCardAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertEquals(adapter.getItem(0).name, h.name.getText().toString());
        TestSupport.await(() -> h.thumb.getDrawable() != null);

        // Once the memory cache lets a poster go, its disk copy shows it at once, with no new request.
        TestSupport.await(() -> find(grid, ImageView.class, new ArrayList<>()).stream().allMatch(v -> v.getDrawable() != null));
        int pics = TestSupport.asked("/pic/");
        ImageBinder.memoryCache.evictAll();
        h.thumb.setImageDrawable(null);
        ImageBinder.bind(h.thumb, adapter.getItem(0).pic);
        assertTrue(h.thumb.getDrawable() != null);
        assertEquals(pics, TestSupport.asked("/pic/"));

        grid.scrollToPosition(first - 1);
        TestSupport.await(() -> adapter.getItemCount() > first);
        assertEquals(View.VISIBLE, MainActivity.getScrollTopButton(a).getVisibility());
        MainActivity.getScrollTopButton(a).performClick();
        TestSupport.await(() -> MainActivity.getScrollTopButton(a).getVisibility() == View.GONE);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(adapter.getItem(0).id, next.getStringExtra("id"));
    }

    @Test
    public void categoryTabsReloadTheGridWithThatCategory() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoCardAdapter adapter = MainActivity.getAdapter(a);
        TestSupport.await(() -> adapter.getItemCount() > 0);
        View root = a.getWindow().getDecorView();

        text(root, "综艺").performClick();
        TestSupport.await(() -> adapter.getItemCount() > 0 && !MainActivity.isLoadingMore(a));
        for (int i = 0; i < adapter.getItemCount(); i++) assertEquals("3", adapter.getItem(i).tid);

        text(root, "电影").performClick();
        text(root, "动作片").performClick();
        TestSupport.await(() -> adapter.getItemCount() > 0 && !MainActivity.isLoadingMore(a));
        for (int i = 0; i < adapter.getItemCount(); i++) assertEquals("6", adapter.getItem(i).tid);
    }

    @Test
    public void stoppedBackendLeavesAnEmptyScreen() {
        String saved = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:9";
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.await(() -> !MainActivity.isLoadingMore(a));
            assertEquals(0, MainActivity.getAdapter(a).getItemCount());
            assertFalse(a.isFinishing());
        } finally {
            // A failed first request leaves the id range at its fallback; the next start asks again.
            ApiClient.baseUrl = saved;
            ApiClient.maxVideoId = 0;
        }
    }

    @Test
    public void guestbookListsAndPostsUnderAnonymousName() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        text(a.getWindow().getDecorView(), "留言").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View box = d.getWindow().getDecorView();
        List<EditText> inputs = find(box, EditText.class, new ArrayList<>());
        TestSupport.await(() -> containing(box, "欢迎来到留言板") != null);
        TextView list = containing(box, "欢迎来到留言板");

        inputs.get(1).setText("第一次来 & 打卡");
        text(box, "发送").performClick();
        TestSupport.await(() -> list.getText().toString().contains("第一次来 & 打卡"));
        String newest = list.getText().toString().split("\n\n")[0];
        assertTrue(newest, newest.startsWith("匿名") && newest.endsWith("第一次来 & 打卡"));
        assertEquals("", inputs.get(1).getText().toString());
    }

    @Test
    public void historyListsNewestFirstAcrossRecreationAndPlaysAnEntry() throws Exception {
        HistoryManager hm = new HistoryManager(RuntimeEnvironment.getApplication());
        VideoItem older = ApiClient.fetchDetail("17");
        VideoItem newer = ApiClient.fetchDetail("31");
        hm.save(entry(older, 1));
        hm.save(entry(newer, 2));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.recreate();
        MainActivity a = c.get();
        text(a.getWindow().getDecorView(), "历史").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(lv.getAdapter().getItem(0).toString().startsWith(newer.name));
        assertTrue(lv.getAdapter().getItem(1).toString().startsWith(older.name));

        shadowOf(lv).performItemClick(1);
        TestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older.episodes.get(1).url, play.getStringExtra("url"));
        assertEquals("17", play.getStringExtra("vid"));
        assertFalse(d.isShowing());
    }

    private static HistoryManager.HistoryItem entry(VideoItem v, int ep) {
        HistoryManager.HistoryItem h = new HistoryManager.HistoryItem();
        h.id = v.id;
        h.name = v.name;
        h.pic = v.pic;
        h.episode = v.episodes.get(ep).name;
        h.url = v.episodes.get(ep).url;
        h.time = System.currentTimeMillis();
        return h;
    }
}
