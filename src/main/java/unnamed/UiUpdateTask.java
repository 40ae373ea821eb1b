/*
 * A Runnable that, for variant 29, calls SearchActivity.dispatchFinishLoading on the activity,
 * which must then be a SearchActivity. Any other variant does nothing.
 */
package unnamed;

import com.cydanix.app.SearchActivity;

public final class UiUpdateTask implements Runnable {
    public final Object activity;
    public final int variant;

    public UiUpdateTask(int variant, Object activity) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 29:
                SearchActivity.dispatchFinishLoading((SearchActivity) this.activity);
                return;
            default:
                return;
        }
    }
}
