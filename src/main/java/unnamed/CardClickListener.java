/*
 * Relays a video card click to VideoCardAdapter.dispatchClick with the item and view holder
 * captured at construction. Only variant 2 reacts; any other variant leaves the click ignored.
 */
package unnamed;

import android.view.View;

import com.cydanix.app.VideoCardAdapter;
import com.cydanix.app.VideoItem;

public final class CardClickListener implements View.OnClickListener {
    public final VideoCardAdapter adapter;
    public final VideoItem item;
    public final VideoCardAdapter.ViewHolder holder;
    public final int variant;

    public CardClickListener(VideoCardAdapter adapter, VideoItem item, VideoCardAdapter.ViewHolder holder, int variant) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.variant = variant;
    }

    @Override
    public final void onClick(View v) {
        // Variant 2 is the only case; the adapter, item and holder are passed on together with the
        // clicked view.
        switch (this.variant) {
            case 2:
                VideoCardAdapter.dispatchClick(this.adapter, this.item, this.holder, v);
                return;
            default:
                return;
        }
    }
}
