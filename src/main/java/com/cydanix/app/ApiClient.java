/*
 * Talks to a remote video catalogue over HTTP and turns its JSON replies into VideoItem and
 * GbookItem objects. All reads go through httpGet, a plain HttpURLConnection call. Their replies
 * are mapped by parseVideoList, or by fetchDetail and fetchGuestbook, which each read a top-level
 * data field. Only postGuestbookMessage sends through the lazily built, certificate-pinned shared
 * client. fetchRecommended samples random ids from 1 to the shared maxVideoId, which it first
 * derives from a one-item list request. It falls back to a search sorted by rand when a category
 * yields too few hits. Every URL is built from the mutable static baseUrl.
 */
package com.cydanix.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ClientConfig;
import unnamed.FormBody;
import unnamed.FormBuilder;
import unnamed.HttpClient;
import unnamed.PinEntry;
import unnamed.RequestBuilder;
import unnamed.SetUtil;
import unnamed.SslPinner;
import unnamed.Timeouts;

public abstract class ApiClient {
    /**
     * Mutable root of every request URL; getApiUrl and getGuestbookUrl append a script path to it.
     */
    public static String baseUrl = "http://203.0.113.10:888";
    /**
     * Created on first use by getClient and then reused; only the guestbook POST goes through it,
     * while reads use httpGet.
     */
    public static HttpClient client;
    /**
     * Upper bound for random id sampling, with 0 meaning not yet derived; volatile so a value set
     * on one worker thread is seen by the others.
     */
    public static volatile int maxVideoId = 0;

    /**
     * Synchronized so that concurrent first callers build a single client. Timeouts are 15 s for
     * connect and 20 s for read, and pinning accepts either of two SHA-256 public-key pins.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            ClientConfig b = new ClientConfig();
            b.connectTimeoutMillis = Timeouts.toMillis(15L, TimeUnit.SECONDS);
            b.readTimeoutMillis = Timeouts.toMillis(20L, TimeUnit.SECONDS);
            b.retryOnConnectionFailure = true;
            ArrayList<PinEntry> pins = new ArrayList<PinEntry>();
            String[] pinKeys = {
                    "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=",
                    "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="};
            for (int i = 0; i < pinKeys.length; i++) {
                pins.add(new PinEntry(pinKeys[i]));
            }
            b.certificatePinner = new SslPinner(SetUtil.toSet(pins), null);
            client = new HttpClient(b);
        }
        return client;
    }

    /**
     * An empty baseUrl yields an empty string, so request URLs become a bare query such as
     * ?ac=list..., which new URL in httpGet rejects with MalformedURLException.
     */
    public static String getApiUrl() {
        if (baseUrl.isEmpty())
            return "";
        return baseUrl + "/app_api.php";
    }

    /**
     * A null, empty or "0" tid means no category, and 30 random videos come from the whole id
     * range. With a category, up to three random batches of 100 ids are tried, ids already tried
     * are skipped, and the first 30 hits are kept; fewer than 10 hits switches to that category's
     * page sorted by rand.
     */
    public static ArrayList<VideoItem> fetchRecommended(int page, String tid) throws IOException, JSONException {
        boolean hasTid = tid != null && !tid.isEmpty() && !tid.equals("0");
        // Derives maxVideoId once from the id of the first item of a one-item list. An empty list,
        // a failed request or a non-numeric id (parseInt throws and is caught) leaves 100000.
        if (maxVideoId <= 0) {
            try {
                String json = httpGet(getApiUrl() + "?ac=list&pg=1&size=1");
                ArrayList<VideoItem> pre = parseVideoList(json);
                maxVideoId = pre.isEmpty() ? 100000 : Integer.parseInt(pre.get(0).id);
            } catch (Exception e) {
                if (maxVideoId <= 0)
                    maxVideoId = 100000;
            }
        }
        if (!hasTid) {
            return fetchRandomVideos(null, 30, System.nanoTime(), null);
        }
        ArrayList<VideoItem> results = new ArrayList<VideoItem>();
        HashSet<Integer> usedIds = new HashSet<Integer>();
        for (int attempt = 0; attempt < 3 && results.size() < 30; attempt++) {
            // The seed mixes time, attempt and page so each attempt and page draws different ids;
            // e.g. attempt 2 on page 3 adds 2*31337 + 3*7919 = 86431 to nanoTime.
            ArrayList<VideoItem> batch = fetchRandomVideos(tid, 100, System.nanoTime() + attempt * 31337L + page * 7919L,
                    usedIds);
            for (VideoItem v : batch) {
                if (results.size() >= 30)
                    break;
                results.add(v);
            }
        }
        if (results.size() < 10 && hasTid) {
            return searchVideos(tid, null, "rand", page);
        }
        return results;
    }

    // Requests a batch of random, not yet used ids in 1..maxVideoId
    public static ArrayList<VideoItem> fetchRandomVideos(String tid, int batchSize, long seed,
            HashSet<Integer> usedIds) throws IOException, JSONException {
        Random rng = new Random(seed);
        HashSet<Integer> ids = new HashSet<Integer>();
        // available counts the ids not yet in usedIds, so wanted shrinks as the range is used up;
        // e.g. maxVideoId 150 with 120 used gives min(100, 30) = 30.
        int available = maxVideoId - (usedIds != null ? usedIds.size() : 0);
        int wanted = Math.min(batchSize, available);
        while (ids.size() < wanted) {
            // nextInt(maxVideoId) gives 0..maxVideoId-1, so +1 yields 1..maxVideoId. A repeat
            // within the batch collapses in the set and the loop draws again.
            int id = rng.nextInt(maxVideoId) + 1;
            if (usedIds != null && usedIds.contains(id))
                continue;
            ids.add(id);
        }
        // The ids are recorded before the request, so a later attempt skips them even if the
        // server returned nothing for them.
        if (usedIds != null)
            usedIds.addAll(ids);
        // Joins the ids with commas in the set's iteration order, e.g. 17,402,9.
        StringBuilder idsStr = new StringBuilder();
        Iterator<Integer> it = ids.iterator();
        while (it.hasNext()) {
            int id = it.next();
            if (idsStr.length() > 0)
                idsStr.append(",");
            idsStr.append(id);
        }
        StringBuilder url = new StringBuilder(getApiUrl() + "?ac=list&ids=");
        url.append(idsStr);
        // The tid parameter is sent only when a category was given.
        if (tid != null)
            url.append("&tid=").append(tid);
        String json = httpGet(url.toString());
        return parseVideoList(json);
    }

    /**
     * Builds one page of a list query. tid, keyword and sort are each added only when non-empty,
     * and a tid of "0" counts as no category. The keyword is URL-encoded as UTF-8, while tid and
     * sort are appended as given.
     */
    public static ArrayList<VideoItem> searchVideos(String tid, String wd, String sort, int page)
            throws IOException, JSONException {
        StringBuilder url = new StringBuilder(getApiUrl() + "?ac=list&pg=" + page);
        if (tid != null && !tid.isEmpty() && !tid.equals("0"))
            url.append("&tid=").append(tid);
        if (wd != null && !wd.isEmpty())
            url.append("&wd=").append(URLEncoder.encode(wd, "UTF-8"));
        if (sort != null && !sort.isEmpty())
            url.append("&sort=").append(sort);
        String json = httpGet(url.toString());
        return parseVideoList(json);
    }

    /**
     * Returns null when the reply's code is not 1. Otherwise it maps the data object, including
     * its episodes array, into a VideoItem. Missing fields become empty strings through optString,
     * but a missing data object makes getJSONObject throw JSONException. The id goes into the URL
     * unencoded.
     */
    public static VideoItem fetchDetail(String id) throws IOException, JSONException {
        String json = httpGet(getApiUrl() + "?ac=detail&ids=" + id);
        JSONObject root = new JSONObject(json);
        if (root.optInt("code") != 1)
            return null;
        JSONObject d = root.getJSONObject("data");
        VideoItem item = new VideoItem();
        item.id = d.optString("id");
        item.tid = d.optString("tid");
        item.name = d.optString("name");
        item.type = d.optString("type");
        // Applies the same type relabelling as parseVideoList, so list cards and the detail view
        // show one label.
        if ("漫剧".equals(item.type))
            item.type = "AI漫剧";
        item.pic = d.optString("pic");
        item.note = d.optString("note");
        item.actor = d.optString("actor");
        item.director = d.optString("director");
        item.des = d.optString("des");
        item.year = d.optString("year");
        item.area = d.optString("area");
        item.lang = d.optString("lang");
        JSONArray eps = d.optJSONArray("episodes");
        if (eps != null) {
            for (int i = 0; i < eps.length(); i++) {
                JSONObject ep = eps.getJSONObject(i);
                item.episodes.add(new VideoItem.Episode(ep.optString("name"), ep.optString("url"), ep.optString("flag")));
            }
        }
        return item;
    }

    /**
     * An empty baseUrl gives an empty string here as well.
     */
    public static String getGuestbookUrl() {
        if (baseUrl.isEmpty())
            return "";
        return baseUrl + "/gbook_api.php";
    }

    /**
     * Reads the data array of one page. A reply without that array gives an empty list, and
     * missing fields default to 0 or an empty string.
     */
    public static ArrayList<GbookItem> fetchGuestbook(int page) throws IOException, JSONException {
        String json = httpGet(getGuestbookUrl() + "?ac=list&pg=" + page);
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("data");
        ArrayList<GbookItem> list = new ArrayList<GbookItem>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                GbookItem g = new GbookItem();
                g.id = o.optInt("id");
                g.uname = o.optString("uname");
                g.msg = o.optString("msg");
                g.dtime = o.optString("dtime");
                list.add(g);
            }
        }
        return list;
    }

    /**
     * Sends the name and message as a form POST through the pinned client, with a fixed default
     * name when uname is null or empty. A reply whose code is not 1 throws IOException carrying
     * the raw reply. An empty body already fails earlier, because new JSONObject("") throws
     * JSONException.
     */
    public static void postGuestbookMessage(String uname, String msg) throws IOException, JSONException {
        FormBuilder form = new FormBuilder();
        form.names = new ArrayList<>();
        form.values = new ArrayList<>();
        form.add("uname", (uname == null || uname.isEmpty()) ? "匿名" : uname);
        form.add("msg", msg);
        RequestBuilder builder = new RequestBuilder();
        builder.url(getGuestbookUrl() + "?ac=add");
        builder.method("POST", new FormBody(form.names, form.values));
        builder.header("User-Agent", "CydaNixApp/1.0");
        ApiRequest req = builder.build();
        // The body is read once with string(); a null body is treated as empty text.
        ApiResponse body = getClient().newCall(req).execute().body;
        String json = body != null ? body.string() : "";
        JSONObject result = new JSONObject(json);
        if (result.optInt("code") != 1)
            throw new IOException("guestbook post refused: " + json);
    }

    /**
     * Reads the whole response body as one UTF-8 string. The \A delimiter matches only at the
     * start of input, so the single token is the entire stream, and an empty body yields "".
     * Connect and read each time out after 15 s. A status of 400 or more makes getInputStream
     * throw IOException.
     */
    public static String httpGet(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "CydaNixApp/1.0");
        try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Maps each object in the top-level data array to a list-level VideoItem, filling id, tid,
     * name, type, pic, note and last; the detail fields stay null. A missing data array gives an
     * empty list, but a reply that is not a JSON object throws.
     */
    public static ArrayList<VideoItem> parseVideoList(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("data");
        ArrayList<VideoItem> list = new ArrayList<VideoItem>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                VideoItem item = new VideoItem();
                item.id = o.optString("id");
                item.tid = o.optString("tid");
                item.name = o.optString("name");
                item.type = o.optString("type");
                // The type value 漫剧 is shown with an AI prefix.
                if ("漫剧".equals(item.type))
                    item.type = "AI漫剧";
                item.pic = o.optString("pic");
                item.note = o.optString("note");
                item.last = o.optString("last");
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Tree node for a category; children holds its subcategories and starts empty.
     */
    public static class Category {
        public String id, name;
        public ArrayList<Category> children = new ArrayList<>();
        public Category(String id, String name) { this.id = id; this.name = name; }
    }

    // Guestbook message data model
    public static class GbookItem {
        public int id;
        public String uname, msg, dtime;
    }
}
