package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

// Card and button look: plain rounded background, highlighted when focused or pressed
public final class ViewStyler {
    private static final int ACCENT = 0xFFE91E63;
    /**
     * Order matters: both StateListDrawable and ColorStateList take the first matching set. The
     * empty set matches any state, so it must stay last.
     */
    private static final int[][] STATES = {
            {android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}};

    private static GradientDrawable round(View v, int fill, int stroke) {
        float density = v.getResources().getDisplayMetrics().density;
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // 6 dp corners and a 2 dp stroke; at density 2.0 that is 12 px and 4 px.
        d.setCornerRadius(6 * density);
        if (stroke != 0)
            d.setStroke((int) (2 * density), stroke);
        return d;
    }

    private static StateListDrawable states(View v, int normal, int highlight, int stroke) {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATES[0], round(v, highlight, stroke));
        d.addState(STATES[1], round(v, highlight, stroke));
        // The normal state never gets a border.
        d.addState(STATES[2], round(v, normal, 0));
        return d;
    }

    /** Video card: white, light pink with an accent border when focused/pressed (dark text stays readable). */
    public static void style(View v) {
        v.setBackground(states(v, 0xFFFFFFFF, 0xFFFCE4EC, ACCENT));
        // Focusable so D-pad navigation reaches the card and the focused state shows.
        v.setFocusable(true);
    }

    /** Button: light grey with dark text, accent with white text when focused/pressed. */
    public static void apply(TextView t) {
        t.setBackground(states(t, 0xFFEEEEEE, ACCENT, 0));
        // Colours pair with STATES by index: white when pressed or focused, dark grey otherwise.
        t.setTextColor(new ColorStateList(STATES, new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFF333333}));
        t.setFocusable(true);
    }
}
