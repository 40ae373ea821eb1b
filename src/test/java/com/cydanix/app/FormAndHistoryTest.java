/*
 * Checks through ApiClient that guestbook posts reach the test backend unchanged and that a
 * refused post raises IOException and stores nothing. It also checks that HistoryManager keeps one
 * entry per id, puts the most recently saved first, and that a new instance on the same context
 * reads the saved entries back.
 */
package com.cydanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormAndHistoryTest {
    @Test
    public void guestbookFormArrivesIntact() throws Exception {
        TestSupport.backend();
        // The name and message contain &, =, +, % and ?, which the form body must escape so the
        // backend gets them unchanged.
        ApiClient.postGuestbookMessage("张三 & co=1", "你好 a+b&c=d%20?");
        ApiClient.GbookItem g = ApiClient.fetchGuestbook(1).get(0);
        assertEquals("张三 & co=1", g.uname);
        assertEquals("你好 a+b&c=d%20?", g.msg);
        // a post the backend refuses fails
        assertThrows(IOException.class, () -> ApiClient.postGuestbookMessage("张三", ""));
        // The newest entry's id is unchanged, so the refused post added nothing.
        assertEquals(g.id, ApiClient.fetchGuestbook(1).get(0).id);
    }

    private static HistoryManager.HistoryItem item(String id, String episode) {
        HistoryManager.HistoryItem h = new HistoryManager.HistoryItem();
        h.id = id;
        h.name = "v" + id;
        h.episode = episode;
        h.url = "u" + id + episode;
        return h;
    }

    @Test
    public void historyIsNewestFirstOneEntryPerIdAndPersists() {
        HistoryManager hm = new HistoryManager(RuntimeEnvironment.getApplication());
        hm.save(item("1", "第1集"));
        hm.save(item("2", "第1集"));
        // Saving id 1 again replaces its earlier entry and moves it to the front, so 2 entries
        // remain.
        hm.save(item("1", "第2集"));
        // A fresh instance is used, so the list is read from storage and not from the first
        // instance's memory.
        List<HistoryManager.HistoryItem> all = new HistoryManager(RuntimeEnvironment.getApplication()).getAll();
        assertEquals(2, all.size());
        assertEquals("1", all.get(0).id);
        assertEquals("第2集", all.get(0).episode);
        assertEquals("u1第2集", all.get(0).url);
        assertEquals("2", all.get(1).id);
    }
}
