/*
 * Binds VideoItem records to grid cards inflated from item_video, each showing a thumbnail, name,
 * note and an optional type label. While the owner reports scrolling, binding clears thumbnails
 * instead of loading them, and GridScrollListener rebinds the visible ones later. Card taps come
 * back through dispatchClick and are passed to the ItemClickListener with the holder's current
 * position.
 */
package com.cydanix.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydanix.app2.pure.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CardClickListener;
import unnamed.ImageBinder;
import unnamed.ItemClickListener;
import unnamed.ViewStyler;

public class VideoCardAdapter extends RecyclerView.Adapter<VideoCardAdapter.ViewHolder> {
    /**
     * setItems keeps the caller's list object itself, so addItems changes that same list.
     */
    private List<VideoItem> items = new ArrayList<>();
    private ItemClickListener clickListener;
    private boolean isScrolling = false;

    public VideoCardAdapter(ItemClickListener listener) {
        this.clickListener = listener;
    }

    // Entry point used by the card click listener class
    public static void dispatchClick(VideoCardAdapter adapter, VideoItem item, ViewHolder holder, View v) {
        adapter.onItemClick(item, holder, v);
    }

    public void setItems(List<VideoItem> items) {
        // A null list becomes an empty one, and the whole grid is redrawn.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addItems(List<VideoItem> items) {
        if (items != null && !items.isEmpty()) {
            // Only the inserted range is notified; e.g. adding 20 items to 40 reports positions
            // 40..59.
            int start = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(start, items.size());
        }
    }

    /**
     * Returns null for out-of-range positions, including NO_POSITION (-1).
     */
    public VideoItem getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setScrolling(boolean scrolling) {
        this.isScrolling = scrolling;
    }

    public void onBindViewHolder(ViewHolder h, int pos) {
        VideoItem item = items.get(pos);

        if (!isScrolling) {
            ImageBinder.bind(h.thumb, item.pic);
        } else {
            // A recycled card drops the old item's picture until scrolling stops and it is bound
            h.thumb.setImageDrawable(null);
        }
        // Null text fields show as empty text, and an empty type hides the label, so its space
        // collapses.
        h.name.setText(item.name != null ? item.name : "");
        h.note.setText(item.note != null ? item.note : "");
        String type = item.type != null ? item.type : "";
        if (type.isEmpty()) {
            h.type.setVisibility(View.GONE);
        } else {
            h.type.setVisibility(View.VISIBLE);
            h.type.setText(type);
        }

        ViewStyler.style(h.itemView);

        // A new click listener is made on each bind, so it refers to the item currently shown in
        // this holder.
        h.itemView.setOnClickListener(new CardClickListener(this, item, h, 2));
    }

    public int getItemCount() {
        return items.size();
    }

    public VideoCardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    private void onItemClick(VideoItem item, ViewHolder holder, View v) {
        if (clickListener != null) {
            // The holder's current binding position is sent, which can be NO_POSITION (-1) while
            // the list is changing.
            clickListener.onItemClick(item, holder.getBindingAdapterPosition());
        }
    }

    /**
     * Looks up the card's four child views once, so binding does no further lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name;
        TextView note;
        TextView type;

        public ViewHolder(View v) {
            super(v);
            thumb = v.findViewById(R.id.iv_thumb);
            name = v.findViewById(R.id.tv_name);
            note = v.findViewById(R.id.tv_note);
            type = v.findViewById(R.id.tv_type);
        }
    }
}
