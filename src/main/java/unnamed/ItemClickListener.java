/*
 * Callback for a tap on a video item, given the item and its position.
 */
package unnamed;

import com.cydanix.app.VideoItem;

public interface ItemClickListener {
    void onItemClick(VideoItem item, int pos);
}
