/*
 * Gives every item the same px inset on all four sides, so px 8 leaves 16 between neighbours and 8
 * at the list's edges.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Even spacing around every grid item
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int px;

    public SpacingDecoration(int px) {
        this.px = px;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(px, px, px, px);
    }
}
