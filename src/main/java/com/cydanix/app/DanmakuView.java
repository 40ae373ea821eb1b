/*
 * Draws bullet comments (scrolling, top and bottom) on a transparent Android view, and loads and
 * posts them over HTTP. loadDanmaku clears both lists, starts a frame loop posted to the
 * main-looper Handler, and submits a BackgroundTask to GlobalExecutors. fetchDanmakuInternal
 * parses the server JSON into the pool, then sorts it, all inside the pool lock. Items in the
 * active list are positioned by placeDanmaku into horizontal lanes. onDraw paints them with one
 * reused stroke paint and one reused fill paint. Static accessors expose private state, lane
 * edges, timing and the placement routine to code outside the class.
 */
package com.cydanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTask;
import unnamed.DanmakuItem;
import unnamed.FrameCallback;
import unnamed.SortOrderComparator;

/**
 * 自定义弹幕渲染 View。
 *
 * 网络请求走 GlobalExecutors 线程池；帧循环由 Handler 驱动；弹幕用 Canvas.drawText 绘制。
 */
public class DanmakuView extends View {

    // ====================== 配置项 ======================
    private String defaultType  = "right";
    private float  defaultSize  = 18f;
    private String defaultColor = "#ffffff";

    private float alpha = 0.8f;
    /**
     * Truncated, not rounded: 0.8 gives 204, and 0.5 gives 127.
     */
    private int   alphaInt = 204;  // alpha * 255 预计算，onDraw 里每帧用到，避免每条弹幕都乘一次
    private float displayArea = 0.2f;  // 占屏幕高度比例
    private int   topOffsetPx = 0;    // 顶部偏移 px
    /**
     * For example, a 1080 px wide view with the default 4 gives a speed of 1080 / 4 = 270.
     */
    private float danmakuSpeed = 4f;  // 速度系数：滚动速度 = 视图宽度 / danmakuSpeed
    /**
     * 16 ms is about 62 frames per second (1000 / 16 = 62.5).
     */
    private int   frameInterval = 16; // ms
    private boolean danmakuOn = true;
    private boolean playing = false;  // 播放状态由外部更新

    // ====================== 数据池 ======================
    private final List<DanmakuItem> pool   = new ArrayList<>();  // 已加载的全部弹幕
    /**
     * Items are added to this list without taking the pool lock.
     */
    private final List<DanmakuItem> active = new ArrayList<>();  // 正在显示的弹幕

    // ====================== 轨道 ======================
    private float[] laneRightEdge;

    // ====================== 视图尺寸 ======================
    private int vw;
    /**
     * Both stay 0 until onSizeChanged runs, and placeDanmaku hides every item while either is 0.
     */
    private int vh;

    // ====================== Canvas 资源复用 ======================
    // onDraw 每帧都会进，复用同一个对象，减少 GC
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // 描边也复用
    private final Rect textBounds = new Rect();
    // 上一帧时间(纳秒)
    private long lastFrameTime;

    // ====================== 播放同步 ======================
    private long currentPosMs = 0;

    // ====================== 加载 ======================
    private String lastId = "";
    /**
     * Only assigned, never read in this class; it holds the last fetch URL.
     */
    private String debugUrl = "";

    /**
     * Bound to the main looper, so posted frame callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable frameRunnable;

    // 预计算：dp转px。避免place/draw循环中每次重复调用
    private final float density;

    public DanmakuView(Context context) {
        super(context);
        setWillNotDraw(false);
        // The hardware layer keeps the PorterDuff CLEAR in onDraw erasing to transparent inside
        // this view's own layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        density = getResources().getDisplayMetrics().density;
        // 描边画笔固定参数，只创建一次
        strokePaint.setStyle(Paint.Style.STROKE);
        // At density 3 this is 0.8 * 3 = 2.4 px.
        strokePaint.setStrokeWidth(dp2px(0.8f));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    // ====================== 对外方法 ======================

    /** 弹幕显隐切换 */
    public void setDanmakuOn(boolean on) {
        this.danmakuOn = on;
        // Only the on-screen list is dropped, so the loaded pool survives turning comments off and
        // back on.
        if (!on) {
            // 关闭时清空屏幕
            active.clear();
        }
        invalidate();
    }

    public boolean isDanmakuOn() { return danmakuOn; }

    /** 设置速度 */
    public void setSpeed(float speed) {
        this.danmakuSpeed = speed;
    }

    /** 设置顶部偏移（px） */
    public void setTopOffset(int topOffsetPx) {
        this.topOffsetPx = topOffsetPx;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        // View.setAlpha is overridden without calling super, so the view's own alpha stays
        // unchanged; only the paints in onDraw use this value.
        this.alphaInt = (int) (alpha * 255);
        invalidate();
    }

    public void setDisplayArea(float area) {
        this.displayArea = area;
    }

    public void setDefaultSize(float size) {
        this.defaultSize = size;
    }

    public void setDefaultColor(String color) {
        this.defaultColor = color;
    }

    public void setDefaultType(String type) {
        this.defaultType = type;
    }

    /** 更新当前播放位置和播放状态 */
    public void updatePlayback(long posMs, boolean isPlaying) {
        this.currentPosMs = posMs;
        this.playing = isPlaying;
    }

    /** 插入一条本地弹幕（用于自己发的弹幕即时显示） */
    public void insertLocalDanmaku(String text, String color, String type, String size, long timeMs) {
        DanmakuItem m = new DanmakuItem();
        // Milliseconds become seconds to match the pool's time unit: 12500 ms gives 12.5.
        m.time = timeMs / 1000f;
        m.type = type != null ? type : "right";
        m.color = parseColor(color != null ? color : "#ffffff");
        // Dark text gets a grey outline and light text a black one, so the outline stays visible.
        m.strokeColor = isDarkColor(m.color) ? 0xFF888888 : 0xFF000000;
        m.text = text;
        try {
            // "24px" parses as 24. A null or unparseable size falls through to the catch and uses
            // 18.
            m.size = Float.parseFloat(size.replace("px", "").trim());
        } catch (Exception e) {
            m.size = 18f;
        }
        m.hidden = false;
        // Goes straight into the on-screen list, bypassing the pool and the placement step.
        active.add(m);
    }

    /** 发送弹幕 */
    public static void sendDanmaku(Context ctx, String apiBase, String vodId, int episode,
                                    String screen, String color, String type,
                                    String size, long timeMs) {
        GlobalExecutors.submit(() -> {
            try {
                String idWithEp = vodId + "-x-" + episode;
                JSONObject body = new JSONObject();
                body.put("player", idWithEp + " P1");
                body.put("text", screen);
                // The API receives colours as "rgb(r, g, b)" strings rather than hex.
                body.put("color", hexToRgb(color));
                body.put("type", type);
                body.put("size", size);
                body.put("time", timeMs / 1000.0);

                String url = apiBase + "/js/player/dmplayer/dmku/index.php";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // 获取并关闭响应流以完成请求
                conn.getInputStream().close();
            } catch (Exception e) {
                // 忽略发送失败
            }
        });
    }

    /** 加载指定视频/集数的弹幕，同一 id 不重复加载 */
    public void loadDanmaku(String apiBase, String vodId, int episode) {
        // For vodId "123" and episode 2 this gives "123-x-2 P1", the same value sendDanmaku posts
        // as "player".
        String idWithEp = vodId + "-x-" + episode + " P1";
        // lastId starts empty, and a built id always contains "-x-", so the first call always
        // loads.
        if (idWithEp.equals(lastId)) return;
        lastId = idWithEp;

        synchronized (pool) {
            pool.clear();
        }
        active.clear();
        // Does nothing if a loop is already running, so repeated loads never stack frame
        // callbacks.
        startFrameLoop();

        GlobalExecutors.submit(new BackgroundTask(this, apiBase, idWithEp, 4));
    }

    // ====================== 静态访问方法 ======================

    public static void fetchDanmaku(DanmakuView view, String apiBase, String idWithEp) {
        view.fetchDanmakuInternal(apiBase, idWithEp);
    }

    /** 按出现时间升序比较 */
    public static int compareByTime(DanmakuItem x, DanmakuItem y) {
        return Float.compare(x.time, y.time);
    }

    public static List<DanmakuItem> getActive(DanmakuView view) {
        return view.active;
    }

    public static long getCurrentPosMs(DanmakuView view) {
        return view.currentPosMs;
    }

    public static boolean getDanmakuOn(DanmakuView view) {
        return view.danmakuOn;
    }

    public static float getDisplayArea(DanmakuView view) {
        return view.displayArea;
    }

    public static int getFrameInterval(DanmakuView view) {
        return view.frameInterval;
    }

    public static Handler getFrameHandler(DanmakuView view) {
        return view.handler;
    }

    public static float[] getLaneRightEdge(DanmakuView view) {
        return view.laneRightEdge;
    }

    public static long getLastFrameTime(DanmakuView view) {
        return view.lastFrameTime;
    }

    public static boolean isPlaying(DanmakuView view) {
        return view.playing;
    }

    public static List<DanmakuItem> getPool(DanmakuView view) {
        return view.pool;
    }

    public static int getTopOffsetPx(DanmakuView view) {
        return view.topOffsetPx;
    }

    public static int getViewHeight(DanmakuView view) {
        return view.vh;
    }

    public static void setLastFrameTime(DanmakuView view, long lastFrameTime) {
        view.lastFrameTime = lastFrameTime;
    }

    /** 4dp 对应的 px */
    public static float marginPx(DanmakuView view) {
        // At density 2.75 this is 11 px.
        return view.dp2px(4f);
    }

    public static void place(DanmakuView view, DanmakuItem item) {
        view.placeDanmaku(item);
    }

    // ====================== 内部实现 ======================

    private void fetchDanmakuInternal(String apiBase, String idWithEp) {
        try {
            String apiUrl = apiBase + "/js/player/dmplayer/dmku/index.php?ac=dm&id="
                    + URLEncoder.encode(idWithEp, "UTF-8");
            debugUrl = apiUrl;

            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            java.io.InputStream is = conn.getInputStream();
            // The "\A" delimiter makes the whole stream one token. An empty body yields "", which
            // JSONObject rejects, and the outer catch swallows that.
            Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            String json = s.hasNext() ? s.next() : "";
            s.close();

            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("danmuku");
            if (arr == null) return;

            synchronized (pool) {
                for (int idx = 0; idx < arr.length(); idx++) {
                    JSONArray item = arr.optJSONArray(idx);
                    // Entries need at least five fields: 0 time in seconds, 1 type, 2 colour, 4
                    // text. Size is read from index 7 and falls back to "18" when absent.
                    if (item == null || item.length() < 5) continue;

                    DanmakuItem m = new DanmakuItem();
                    m.time = (float) item.optDouble(0);
                    m.type = item.optString(1, "right");
                    int color = parseColor(item.optString(2, "#ffffff"));
                    m.color = color;
                    m.strokeColor = isDarkColor(color) ? 0xFF888888 : 0xFF000000;
                    m.text = item.optString(4, "");
                    try {
                        m.size = Float.parseFloat(item.optString(7, "18").replace("px", "").trim());
                    } catch (Exception e) {
                        m.size = 18f;
                    }
                    m.hidden = false;
                    pool.add(m);
                }
                // Filling and sorting happen under one lock, so no other synchronized(pool) block
                // sees a partly built or unsorted list.
                pool.sort(new SortOrderComparator(1));
            }
        } catch (Exception e) {
            // 请求失败静默吞掉
        }
    }

    /** 启动帧循环（已启动则跳过） */
    private void startFrameLoop() {
        if (frameRunnable != null) return;
        // Seeds the reference time that the frame loop reads back through getLastFrameTime.
        lastFrameTime = System.nanoTime();
        frameRunnable = new FrameCallback(0, this);
        handler.post(frameRunnable);
    }

    /** 计算弹幕位置：顶部/底部居中固定，滚动弹幕分配空闲轨道，无空闲轨道则隐藏 */
    private void placeDanmaku(DanmakuItem m) {
        int vw = this.vw;
        int vh = this.vh;
        // Before layout the view has no size, so items cannot be placed and are hidden instead.
        if (vw <= 0 || vh <= 0) {
            m.hidden = true;
            return;
        }

        paint.setTextSize(dp2px(m.size));
        paint.getTextBounds(m.text, 0, m.text.length(), textBounds);
        // Padding is added to the measured text: 8 dp of width and 6 dp of height.
        m.width = textBounds.width() + dp2px(8);
        float textH = textBounds.height() + dp2px(6);

        switch (m.type) {
            case "bottom":
                m.x = vw / 2f - m.width / 2f;
                // Fixed items are centred horizontally with speed 0: 70 dp above the bottom edge,
                // or 50 dp from the top.
                m.y = vh - dp2px(70);
                m.speed = 0;
                return;
            case "top":
                m.x = vw / 2f - m.width / 2f;
                m.y = dp2px(50);
                m.speed = 0;
                return;
        }

        // 其余类型按滚动弹幕处理
        m.speed = vw / danmakuSpeed;

        // Example at density 3 with textH 60 px, offset 0 and height 1920: topPos is 60,
        // bottomBound 1860, areaH (1800 * 0.2) = 360, giving 6 lanes.
        float topPos = topOffsetPx + Math.max(dp2px(4), textH);
        float bottomBound = vh - textH;
        // When the text is taller than the space below topPos, the bound falls back to 4 dp above
        // the bottom.
        if (bottomBound < topPos) bottomBound = vh - dp2px(4);
        float areaH = (bottomBound - topPos) * displayArea;
        // Taking the max with textH and then with 1 guarantees at least one lane, even when
        // displayArea is 0.
        int laneCount = Math.max(1, (int) (Math.max(textH, areaH) / textH));
        if (laneRightEdge == null || laneRightEdge.length != laneCount) {
            // A new array is all zeros, so a change in lane count frees every lane.
            laneRightEdge = new float[laneCount];
        }

        for (int i = 0; i < laneCount; i++) {
            // A lane counts as free when its recorded right edge is no more than one pixel past
            // the view's right edge.
            if (laneRightEdge[i] <= vw + 1) {
                // The item starts one full width beyond the right edge. The stored edge, x +
                // width, exceeds vw, so the lane stays taken until the shared array is lowered.
                m.x = vw + m.width;
                m.y = topPos + i * textH;
                m.y = Math.max(topPos, Math.min(bottomBound, m.y));
                laneRightEdge[i] = m.x + m.width;
                return;
            }
        }
        // Every lane is busy, so the item is hidden rather than drawn overlapping.
        m.hidden = true;
    }

    // ====================== dp px 转换 ======================
    private float dp2px(float dp) {
        return dp * density;
    }

    // ====================== 颜色 ======================

    private static String hexToRgb(String color) {
        try {
            int c = Color.parseColor(color);
            // "#ff8000" parses to 0xFFFF8000 and gives "rgb(255, 128, 0)". Any parse failure gives
            // white.
            return String.format("rgb(%d, %d, %d)", (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        } catch (Exception e) {
            return "rgb(255, 255, 255)";
        }
    }

    private int parseColor(String color) {
        try {
            if (color.startsWith("rgb")) {
                // rgb(r, g, b)
                String inner = color.replaceAll("[^0-9,]", "");
                String[] parts = inner.split(",");
                if (parts.length >= 3) {
                    return Color.rgb(Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()));
                }
            }
            // Hex and named colours go to Color.parseColor. Anything it rejects, and any malformed
            // rgb string, ends up as white.
            return Color.parseColor(color);
        } catch (Exception ignored) {}
        return Color.WHITE;
    }

    /** 按亮度判断是否为深色 */
    private static boolean isDarkColor(int color) {
        // Uses weights 0.299, 0.587 and 0.114 on red, green and blue. Pure blue scores 29 and
        // counts as dark; white scores 255 and does not.
        return (color & 0xff) * 0.114 + ((color >> 8 & 0xff) * 0.587 + (color >> 16 & 0xff) * 0.299) < 128.0;
    }

    // ====================== 生命周期 ======================

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // laneRightEdge 的长度在 placeDanmaku 中按需重建
        this.vw = w;
        this.vh = h;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        // Nulling the runnable lets a later loadDanmaku start a fresh loop.
        frameRunnable = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 清屏
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        // The clear happens first, so a paused or disabled view is left fully transparent.
        if (!danmakuOn || !playing) return;

        for (DanmakuItem m : active) {
            if (m.hidden) continue;
            float sizePx = dp2px(m.size);

            // 描边复用 strokePaint，只改color/alpha/textSize，不用每条新建；setColor 会覆盖透明度，故先设颜色
            strokePaint.setColor(m.strokeColor);
            // setColor replaces the alpha, so the alpha must be set after it.
            strokePaint.setAlpha(alphaInt);
            strokePaint.setTextSize(sizePx);
            canvas.drawText(m.text, m.x, m.y, strokePaint);

            // 正文复用同一个paint，只改color/alpha/textSize
            paint.setColor(m.color);
            paint.setAlpha(alphaInt);
            paint.setTextSize(sizePx);
            // Drawing the fill at the same baseline after the stroke makes the fill cover the
            // inner half of the outline.
            canvas.drawText(m.text, m.x, m.y, paint);
        }
    }
}
