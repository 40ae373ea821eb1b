/*
 * Asks SearchActivity for the next page of results when the list is scrolled to its end. The
 * request is made only while the activity reports more results and no load already in progress, so
 * repeated scroll events do not stack requests. Layout managers other than LinearLayoutManager are
 * ignored.
 */
package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydanix.app.SearchActivity;

public final class SearchScrollListener extends RecyclerView.OnScrollListener {
    private final SearchActivity activity;

    public SearchScrollListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager))
            return;
        // For example, with 20 items, a last visible position of 19 triggers a load; 18 does not.
        // An empty list never triggers one.
        int total = lm.getItemCount();
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        // Next page once the last item is on screen
        if (total > 0 && last == total - 1 && SearchActivity.hasMoreResults(activity)
                && !SearchActivity.isLoadingMore(activity)) {
            SearchActivity.requestLoadMore(activity);
        }
    }
}
