/*
 * Routes an item click to one activity's static dispatcher, chosen by variant: 16 goes to
 * MainActivity and 17 to SearchActivity. The stored activity must have the type that matches the
 * variant, or the cast throws ClassCastException. Any other variant ignores the click.
 */
package unnamed;

import com.cydanix.app.MainActivity;
import com.cydanix.app.SearchActivity;
import com.cydanix.app.VideoItem;

public final class ProgressSeekListener implements ItemClickListener, SeekListener {
    public final Object activity;
    public final int variant;

    public ProgressSeekListener(int variant, Object activity) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(VideoItem item, int pos) {
        switch (this.variant) {
            case 16:
                MainActivity.dispatchItemClick((MainActivity) this.activity, item, pos);
                return;
            case 17:
                SearchActivity.dispatchItemClick((SearchActivity) this.activity, item, pos);
                return;
            default:
                return;
        }
    }
}
