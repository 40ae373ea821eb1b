/*
 * Keeps a capped watch history in the private "history" preferences file, stored as one JSON
 * string under "items". save reads the whole list through getAll, drops entries with the new
 * item's id, puts the item first and rewrites at most 50 entries. getAll parses that string back
 * into HistoryItem objects. Both methods lock on the instance, so the read-modify-write in save is
 * atomic only among callers that share one HistoryManager.
 */
package com.cydanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Watch history in SharedPreferences as one JSON array: one entry per video id, newest first
public class HistoryManager {
    private static final String KEY = "items";
    /**
     * The cap applies at write time: 50 stored entries plus a new one make 51, the loop stops at
     * index 50, and the oldest entry is dropped.
     */
    private static final int MAX_ITEMS = 50;
    private final SharedPreferences prefs;

    public HistoryManager(Context context) {
        prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    /** Puts the item first, replacing any entry with the same video id. */
    public synchronized void save(HistoryItem item) {
        // A zero time counts as unset and is stamped with the current clock.
        if (item.time == 0)
            item.time = System.currentTimeMillis();
        List<HistoryItem> list = getAll();
        // Walking backward lets remove(i) shift only indices already visited, and every duplicate
        // is removed, not just the first; two null ids match each other.
        for (int i = list.size() - 1; i >= 0; i--) {
            String id = list.get(i).id;
            if (id == null ? item.id == null : id.equals(item.id))
                list.remove(i);
        }
        list.add(0, item);
        JSONArray arr = new JSONArray();
        try {
            for (int i = 0; i < list.size() && i < MAX_ITEMS; i++) {
                HistoryItem h = list.get(i);
                JSONObject o = new JSONObject();
                o.put("id", h.id);
                o.put("name", h.name);
                o.put("pic", h.pic);
                o.put("episode", h.episode);
                o.put("url", h.url);
                o.put("time", h.time);
                arr.put(o);
            }
        } catch (JSONException e) {
            // On failure nothing is written, so the stored history stays as it was.
            return;
        }
        prefs.edit().putString(KEY, arr.toString()).apply();
    }

    public synchronized List<HistoryItem> getAll() {
        List<HistoryItem> list = new ArrayList<HistoryItem>();
        try {
            // The "[]" default makes a first run read as an empty list.
            JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                HistoryItem h = new HistoryItem();
                h.id = str(o, "id");
                h.name = str(o, "name");
                h.pic = str(o, "pic");
                h.episode = str(o, "episode");
                h.url = str(o, "url");
                // A missing time reads as 0, which save treats as unset.
                h.time = o.optLong("time");
                list.add(h);
            }
        } catch (JSONException e) {
            // unreadable history counts as empty
        }
        return list;
    }

    // A missing key (a null field when saved) reads back as null
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * A mutable holder; any string field may be null.
     */
    public static class HistoryItem {
        public String id, name, pic, episode, url;
        public long time;
    }
}
