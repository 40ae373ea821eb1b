/*
 * Draws an HSV color picker with a square for saturation and value above a horizontal hue strip.
 * onSizeChanged lays out both areas, and onDraw paints everything from the shared hsv array.
 * Touches write into hsv, redraw the view and report the resulting color to the listener. setColor
 * loads hsv from an ARGB int without notifying the listener.
 */
package com.cydanix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ColorChangeListener;

public class ColorPickerView extends View {
    private ColorChangeListener listener;
    private final Paint paint = new Paint();

    // HSV — h: 0-360, s: 0-1, v: 0-1
    private float[] hsv = {0f, 1f, 1f};

    /**
     * Both rectangles are in pixels and set only in onSizeChanged; until the first layout they are
     * empty, so no touch matches them.
     */
    private final Rect svRect = new Rect();
    private final Rect hueRect = new Rect();
    private float svRadius, hueRadius;

    public ColorPickerView(Context ctx) {
        super(ctx);
        // Clears the skip-drawing flag so the framework invokes onDraw.
        setWillNotDraw(false);
    }

    private float dp2px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = dp2px(8), hueH = dp2px(28);
        // At density 2 with w=400 and h=300, pad is 16 and hueH is 56, giving a square of
        // (16,16,384,212) and a hue strip of (16,228,384,284), 16 pixels apart.
        svRect.set((int)pad, (int)pad, (int)(w - pad), (int)(h - pad - hueH - pad));
        hueRect.set((int)pad, (int)(h - pad - hueH), (int)(w - pad), (int)(h - pad));
        svRadius = dp2px(8);
        hueRadius = dp2px(4);
    }

    @Override public void onDraw(Canvas c) {
        super.onDraw(c);

        // 1. Phẳng màu thuần
        paint.setShader(null);
        paint.setColor(Color.HSVToColor(new float[]{hsv[0], 1f, 1f}));
        c.drawRoundRect(svRect.left, svRect.top, svRect.right, svRect.bottom, svRadius, svRadius, paint);

        // 2. Trắng → trong suốt (ngang)
        paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0,
                new int[]{Color.WHITE, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        // The base layer shows the pure hue, the white fade leaves the left edge unsaturated and
        // the black fade darkens toward the bottom. This matches the touch mapping of saturation
        // to x and value to inverted y.
        c.drawRoundRect(svRect.left, svRect.top, svRect.right, svRect.bottom, svRadius, svRadius, paint);

        // 3. Trong suốt → đen (dọc)
        paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom,
                new int[]{Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(svRect.left, svRect.top, svRect.right, svRect.bottom, svRadius, svRadius, paint);
        paint.setShader(null);

        // Con trỏ SV
        float cx = svRect.left + hsv[1] * svRect.width();
        // With s=0.5 and v=0.25, the cursor sits at the horizontal middle, three quarters of the
        // way down.
        float cy = svRect.top + (1f - hsv[2]) * svRect.height();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp2px(2.5f));
        c.drawCircle(cx, cy, dp2px(8), paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(dp2px(1f));
        // The black ring, 1dp larger than the white one, keeps the cursor visible over both light
        // and dark areas.
        c.drawCircle(cx, cy, dp2px(9), paint);
        paint.setStyle(Paint.Style.FILL);

        // 4. Thanh hue
        int[] hueColors = new int[361];
        // 361 stops, one per degree, are spread evenly because positions is null; both ends are
        // hue 0 and 360, which give the same color.
        for (int i = 0; i <= 360; i++) hueColors[i] = Color.HSVToColor(new float[]{i, 1f, 1f});
        paint.setShader(new LinearGradient(hueRect.left, 0, hueRect.right, 0,
                hueColors, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, hueRadius, hueRadius, paint);
        paint.setShader(null);

        // Con trỏ hue
        float hx = hueRect.left + hsv[0] / 360f * hueRect.width();
        float hy = hueRect.centerY();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp2px(2f));
        c.drawCircle(hx, hy, dp2px(8), paint);
        paint.setStyle(Paint.Style.FILL);

        // Preview nhỏ góc phải dưới
        int col = Color.HSVToColor(hsv);
        paint.setColor(col);
        float px = svRect.right - dp2px(4), py = svRect.bottom + dp2px(2);
        // The swatch is 20dp wide and runs from 4dp to 18dp below the square, with its right edge
        // 4dp inside the square's right edge.
        c.drawRect(px - dp2px(20), py + dp2px(2), px, py + dp2px(16), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // The square is tested first, and the touch point is truncated to ints for contains.
        if (svRect.contains((int) x, (int) y)) {
            hsv[1] = Math.max(0f, Math.min(1f, (x - svRect.left) / svRect.width()));
            // Y is inverted so the top row is value 1, and the clamps keep both components within
            // 0..1.
            hsv[2] = 1f - Math.max(0f, Math.min(1f, (y - svRect.top) / svRect.height()));
            invalidate();
            if (listener != null) listener.onColorChanged(Color.HSVToColor(hsv));
            return true;
        }
        if (hueRect.contains((int) x, (int) y)) {
            // A touch a quarter of the way across the strip gives hue 90.
            hsv[0] = Math.max(0f, Math.min(360f, (x - hueRect.left) / hueRect.width() * 360f));
            invalidate();
            if (listener != null) listener.onColorChanged(Color.HSVToColor(hsv));
            return true;
        }
        // Touches outside both areas go to the default View handling.
        return super.onTouchEvent(e);
    }

    /** Đặt màu từ bên ngoài */
    public void setColor(int color) {
        // Overwrites hsv in place and does not call the listener, unlike touch input.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setOnColorChanged(ColorChangeListener l) { listener = l; }
}
