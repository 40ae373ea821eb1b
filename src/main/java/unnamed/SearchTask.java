/*
 * A Runnable that, for variant 9, passes argument to SearchActivity.dispatchFetch; argument must
 * then be a String. Any other variant does nothing.
 */
package unnamed;

import com.cydanix.app.SearchActivity;

public final class SearchTask implements Runnable {
    public final SearchActivity activity;
    public final Object argument;
    public final int variant;

    public SearchTask(int variant, SearchActivity activity, Object argument) {
        this.variant = variant;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 9:
                SearchActivity.dispatchFetch(this.activity, (String) this.argument);
                return;
            default:
                return;
        }
    }
}
