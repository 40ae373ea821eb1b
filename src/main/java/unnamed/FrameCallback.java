package unnamed;

import com.cydanix.app.DanmakuView;

import java.util.Iterator;
import java.util.List;

public final class FrameCallback implements Runnable {
    // Items taken from the pool more than this far behind the position (e.g. after a seek) are dropped
    private static final float LATE_SEC = 1f;
    // Fixed (top/bottom) items stay this long
    private static final float FIXED_SEC = 4f;

    public final DanmakuView view;
    public final int variant;

    public FrameCallback(int variant, DanmakuView view) {
        this.variant = variant;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                frame();
                // Each run schedules the next, so the loop goes on until this callback is removed
                // from the frame handler.
                DanmakuView.getFrameHandler(view).postDelayed(this, DanmakuView.getFrameInterval(view));
                return;
            default:
                return;
        }
    }

    // One frame of the danmaku loop
    private void frame() {
        DanmakuView v = this.view;
        long now = System.nanoTime();
        // Nanoseconds to seconds: a 16 ms gap gives 0.016.
        float elapsed = (now - DanmakuView.getLastFrameTime(v)) / 1e9f;
        // Updated even when off or paused, so a resume does not move items by the length of the
        // pause.
        DanmakuView.setLastFrameTime(v, now);
        if (DanmakuView.getDanmakuOn(v) && DanmakuView.isPlaying(v)) {
            List<DanmakuItem> active = DanmakuView.getActive(v);
            float pos = DanmakuView.getCurrentPosMs(v) / 1000f;

            // Items whose time has come leave the pool (sorted by time)
            List<DanmakuItem> pool = DanmakuView.getPool(v);
            synchronized (pool) {
                Iterator<DanmakuItem> it = pool.iterator();
                while (it.hasNext()) {
                    DanmakuItem m = it.next();
                    // The pool is sorted by time, so the first future item ends the scan.
                    if (m.time > pos)
                        break;
                    it.remove();
                    // At pos 10.0, items timed 9.0 to 10.0 are shown; one at 8.5 leaves the pool
                    // unseen.
                    if (m.time >= pos - LATE_SEC) {
                        DanmakuView.place(v, m);
                        // An item still hidden after place() found no lane and never becomes
                        // active.
                        if (!m.hidden)
                            active.add(m);
                    }
                }
            }

            // Local items are added unplaced; place() leaves hidden set when the view has no size yet
            for (DanmakuItem m : active) {
                // width 0 marks an item not yet placed.
                if (m.width == 0) {
                    m.hidden = false;
                    DanmakuView.place(v, m);
                }
            }

            // Scrolling items all share one speed; lane edges move with them
            float speed = 0;
            for (DanmakuItem m : active) {
                if (m.speed > 0) {
                    m.x -= m.speed * elapsed;
                    // Keeps the last scrolling item's speed, which all of them share.
                    speed = m.speed;
                }
            }
            float[] lanes = DanmakuView.getLaneRightEdge(v);
            if (lanes != null) {
                for (int i = 0; i < lanes.length; i++) {
                    // No scrolling item left means every lane is free
                    lanes[i] = speed > 0 ? Math.max(0f, lanes[i] - speed * elapsed) : 0f;
                }
            }

            // Drop items that left the screen, fixed ones after their time and placed ones with no free lane
            Iterator<DanmakuItem> it = active.iterator();
            while (it.hasNext()) {
                DanmakuItem m = it.next();
                // A scrolling item goes once its right edge passes 0; a fixed one 4 s after its
                // time.
                boolean gone = m.speed > 0 ? m.x + m.width < 0 : pos > m.time + FIXED_SEC;
                // Hidden with width 0 is still unplaced and is tried again next frame; hidden with
                // a width had no lane.
                if (gone || (m.hidden && m.width > 0))
                    it.remove();
            }
        }
        // Redraws every tick, even when off or paused.
        v.invalidate();
    }
}
