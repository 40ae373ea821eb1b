/*
 * Draws a horizontal seek bar made of a grey track, a white buffered segment, a blue played
 * segment and a layered red thumb, with levels scaled to 0..1000. setLevels sets the played and
 * buffered levels. Dragging moves the thumb and, when a listener is set, calls
 * PlayerActivity.seekToPermille with each new permille. The height asks for 22 dp. Drawing and
 * touch both inset the bar by 7 dp plus 4 px, so the thumb stays inside the view.
 */
package com.cydanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ProgressSeekListener;
import unnamed.SeekListener;

public class ProgressBarView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cachePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Played and buffered levels in permille, 0..1000; they are floats but are only ever set from
     * ints.
     */
    private float progress = 0;
    private float cacheLevel = 0;
    /**
     * Corner radius of the bar, recomputed on every size change.
     */
    private float trackRadius;
    private SeekListener listener;

    /**
     * True from ACTION_DOWN until UP or CANCEL; MOVE events outside a drag are ignored.
     */
    private boolean isDragging = false;

    public ProgressBarView(Context context) {
        super(context);
        trackPaint.setColor(0xFF9A9A9A);
        cachePaint.setColor(0xFFFFFFFF);
        playPaint.setColor(0xFF0096E1);
        thumbPaint.setColor(0xFFFF3333);
    }

    /**
     * Clamps both values into 0..1000, so 1200 becomes 1000 and -5 becomes 0, then redraws.
     */
    public void setLevels(int level, int cacheLevel) {
        this.progress = Math.max(0, Math.min(1000, level));
        this.cacheLevel = Math.max(0, Math.min(1000, cacheLevel));
        invalidate();
    }

    public int getProgress() {
        return (int) progress;
    }

    public void setOnSeekListener(SeekListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (22 * density);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        // At least 0.5 px, e.g. 0.9 px at density 3.
        trackRadius = Math.max(0.5f, density * 0.3f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float centerY = h / 2f;
        float density = getResources().getDisplayMetrics().density;
        // The bar is 1.2 dp thick but never under 2 px.
        float barHeight = Math.max(2f, density * 1.2f);
        float thumbRadius = density * 7f;
        // Keeps the 7 dp thumb and its 3 px halo inside the view at both ends; onTouchEvent
        // computes the same inset.
        float padding = thumbRadius + 4;

        rect.set(padding, centerY - barHeight / 2, w - padding, centerY + barHeight / 2);
        canvas.drawRoundRect(rect, trackRadius, trackRadius, trackPaint);

        if (cacheLevel > 0) {
            // The buffered segment is drawn before the played one, so the played segment covers it
            // where they overlap. E.g. a 1000 px view at density 3 has 25 px padding, and level
            // 500 fills (1000 - 50) * 0.5 = 475 px.
            float cacheWidth = (w - padding * 2) * cacheLevel / 1000f;
            rect.set(padding, centerY - barHeight / 2, padding + cacheWidth, centerY + barHeight / 2);
            canvas.drawRoundRect(rect, trackRadius, trackRadius, cachePaint);
        }

        if (progress > 0) {
            float playWidth = (w - padding * 2) * progress / 1000f;
            rect.set(padding, centerY - barHeight / 2, padding + playWidth, centerY + barHeight / 2);
            canvas.drawRoundRect(rect, trackRadius, trackRadius, playPaint);
        }

        // The thumb centre follows progress along the inner track, and the clamp keeps it within
        // the padding.
        float thumbX = padding + (w - padding * 2) * progress / 1000f;
        thumbX = Math.max(padding, Math.min(w - padding, thumbX));
        // The shared thumbPaint is recoloured for three circles: a translucent halo 3 px wider,
        // the red thumb, then a white centre at 40% of the radius.
        thumbPaint.setColor(0x44FF0000);
        canvas.drawCircle(thumbX, centerY, thumbRadius + 3, thumbPaint);
        thumbPaint.setColor(0xFFFF3333);
        canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint);
        thumbPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(thumbX, centerY, thumbRadius * 0.4f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float w = getWidth();
        float density = getResources().getDisplayMetrics().density;
        float padding = density * 7 + 4;
        // ACTION_DOWN has no break and falls through to ACTION_MOVE, so a tap also jumps to the
        // touched spot and seeks.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                // Keeps parent views from taking over the gesture while the thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    float x = event.getX();
                    // Maps x onto the inner track and clamps it to 0..1. E.g. x = 500 on a 1000 px
                    // view with 25 px padding gives (500 - 25) / 950 = 0.5, which is permille 500.
                    float pct = (x - padding) / (w - padding * 2);
                    pct = Math.max(0, Math.min(1, pct));
                    int permille = (int) (pct * 1000);
                    progress = permille;
                    invalidate();
                    if (listener != null) {
                        // A seek is issued on every move event, not only on release. The listener
                        // is cast to ProgressSeekListener to reach its activity.
                        PlayerActivity.seekToPermille((PlayerActivity) ((ProgressSeekListener) listener).activity, permille);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Any other action is consumed as well.
        return true;
    }
}
