package unnamed;

// One danmaku: time in seconds, size in dp, position and width in px, speed in px/s (0 = fixed)
public final class DanmakuItem {
    public float time, size, width, x, y, speed;
    public String type, text;
    public int color, strokeColor;
    /**
     * Set by placement when no lane is free; such items are dropped.
     */
    public boolean hidden;
}
