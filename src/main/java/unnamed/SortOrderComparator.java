/*
 * Variant 1 orders DanmakuItems with DanmakuView.compareByTime; any other variant reports every
 * pair as equal.
 */
package unnamed;

import com.cydanix.app.DanmakuView;

import java.util.Comparator;

public final class SortOrderComparator implements Comparator<DanmakuItem> {
    public final int variant;

    public SortOrderComparator(int variant) {
        this.variant = variant;
    }

    @Override
    public final int compare(DanmakuItem x, DanmakuItem y) {
        switch (this.variant) {
            case 1:
                return DanmakuView.compareByTime(x, y);
            default:
                return 0;
        }
    }
}
