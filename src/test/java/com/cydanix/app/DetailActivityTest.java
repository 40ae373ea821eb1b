/*
 * Drives DetailActivity under Robolectric against the test backend. One test opens video 17, waits
 * until the progress bar is gone, checks the texts shown and the order of the sources, and checks
 * every extra of the PlayerActivity intent before and after switching source. The other covers an
 * unknown id, a backend that refuses connections, and a missing id. The helpers find views by type
 * through MainActivityTest.find and by text through MainActivityTest.text.
 */
package com.cydanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    /**
     * A null id leaves the "id" extra off the intent, which the missing-id case relies on.
     */
    private static DetailActivity open(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        if (id != null) i.putExtra("id", id);
        return Robolectric.buildActivity(DetailActivity.class, i).setup().get();
    }

    private static List<TextView> texts(DetailActivity a) {
        return MainActivityTest.find(a.getWindow().getDecorView(), TextView.class, new ArrayList<>());
    }

    private static View root(DetailActivity a) {
        return a.getWindow().getDecorView();
    }

    // The content column inside the page's ScrollView
    private static ViewGroup page(DetailActivity a) {
        return (ViewGroup) MainActivityTest.find(root(a), ScrollView.class, new ArrayList<>()).get(0).getChildAt(0);
    }

    /**
     * Loading counts as finished once the page's first ProgressBar is GONE.
     */
    private static boolean loaded(DetailActivity a) {
        ProgressBar p = MainActivityTest.find(root(a), ProgressBar.class, new ArrayList<>()).get(0);
        return p.getVisibility() == View.GONE;
    }

    @Test
    public void detailShowsInfoSwitchesSourceAndStartsPlayer() throws Exception {
        DetailActivity a = open("17");
        TestSupport.await(() -> loaded(a));
        MainActivityTest.text(root(a), "星辰大海");
        MainActivityTest.text(root(a), " [共3集]");
        MainActivityTest.text(root(a), "国产剧  2022  大陆  国语");
        MainActivityTest.text(root(a), "星辰大海讲述了一段国产剧故事。");
        TextView fast = MainActivityTest.text(root(a), "高速"), quantum = MainActivityTest.text(root(a), "量子");
        // Source "高速" must be listed before "量子".
        assertTrue(texts(a).indexOf(fast) < texts(a).indexOf(quantum));

        MainActivityTest.text(root(a), "第2集").performClick();
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertTrue(p.getStringExtra("url").endsWith("/play/17/ffm3u8/2/index.m3u8"));
        assertEquals("ffm3u8", p.getStringExtra("flag"));
        assertEquals("星辰大海", p.getStringExtra("title"));
        assertEquals("第2集", p.getStringExtra("episode"));
        assertEquals("17", p.getStringExtra("vid"));
        assertEquals("13", p.getStringExtra("tid"));
        assertTrue(p.getStringExtra("pic").endsWith("/pic/p1.png"));
        // The show lists 3 episodes in each of two sources, 6 in total. Episode 2 of the first
        // source is therefore overall index 1, and 2 is its number within the source.
        assertEquals(1, p.getIntExtra("episodeIndex", -9));
        assertEquals(2, p.getIntExtra("inSourceEpisodeNum", -9));
        assertEquals(6, p.getIntExtra("episodeTotal", -9));
        assertEquals(6, new JSONArray(p.getStringExtra("episodes")).length());

        // switching source swaps the grid to that source's episodes
        quantum.performClick();
        MainActivityTest.text(root(a), "第2集").performClick();
        p = shadowOf(a).getNextStartedActivity();
        assertTrue(p.getStringExtra("url").endsWith("/play/17/lzm3u8/2/index.m3u8"));
        // Episode 2 of the second source comes after the first source's 3 episodes, at overall
        // index 3 + 1 = 4.
        assertEquals(4, p.getIntExtra("episodeIndex", -9));
        assertEquals(2, p.getIntExtra("inSourceEpisodeNum", -9));
    }

    @Test
    public void unknownIdStoppedBackendAndMissingId() throws Exception {
        DetailActivity unknown = open("999");
        TestSupport.await(() -> loaded(unknown));
        assertEquals(1, page(unknown).getChildCount()); // only the hidden spinner

        // Binding port 0 gets a free port. Closing it at once leaves nothing listening there, so
        // requests to it are refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:" + port;
        try {
            DetailActivity down = open("17");
            TestSupport.await(() -> loaded(down));
            assertTrue(((TextView) page(down).getChildAt(1)).getText().toString().startsWith("加载失败"));
        } finally {
            // Restored in finally so that later tests reach the real test backend even if this
            // assertion fails.
            ApiClient.baseUrl = base;
        }

        // An intent without an id makes the activity finish itself during setup.
        assertTrue(open(null).isFinishing());
    }
}
