/*
 * Drives MainActivity's video grid from scroll events. Thumbnail loading is paused while the grid
 * moves, and the visible thumbnails are rebound once it stops. The next page is requested when the
 * end is in view, and the scroll-to-top button is shown once the first visible position passes 5.
 */
package com.cydanix.app;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.ImageBinder;

// 网格滚动监听：控制图片加载状态和顶部按钮显示
public final class GridScrollListener extends RecyclerView.OnScrollListener {
    private final MainActivity activity;

    public GridScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView rv, int newState) {
        // 停止滚动后恢复图片加载
        boolean isIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
        // The adapter flag is set first, so cards bound during a fling get no image; the loop
        // below fills in the ones left on screen.
        MainActivity.getAdapter(activity).setScrolling(!isIdle);
        if (isIdle) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                VideoCardAdapter.ViewHolder holder = (VideoCardAdapter.ViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
                // getItem returns null for NO_POSITION (-1) or a stale index, so such cards are
                // skipped.
                VideoItem item = MainActivity.getAdapter(activity).getItem(holder.getBindingAdapterPosition());
                if (item != null) {
                    ImageBinder.bind(holder.thumb, item.pic);
                }
            }
        }
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
        GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
        int visibleCount = rv.getChildCount();
        int totalCount = (lm != null) ? lm.getItemCount() : 0;
        int firstPos = (lm != null) ? lm.findFirstVisibleItemPosition() : 0;

        // Fires when the visible children reach the item count, e.g. 9 children from position 21
        // of 30. The hasMore and loading checks keep repeated scroll callbacks from starting
        // duplicate loads.
        if (visibleCount + firstPos >= totalCount && MainActivity.hasMoreVideos(activity)
                && !MainActivity.isLoadingMore(activity)) {
            MainActivity.loadMoreVideos(activity);
        }

        MainActivity.getScrollTopButton(activity).setVisibility(firstPos > 5 ? View.VISIBLE : View.GONE);
    }
}
