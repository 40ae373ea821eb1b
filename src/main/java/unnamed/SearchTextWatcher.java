/*
 * Starts a new search as the user types; of the three TextWatcher callbacks, only afterTextChanged
 * does anything, and only for variant 2.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.cydanix.app.SearchActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final Object activity;
    public final int variant;

    public SearchTextWatcher(int variant, Object activity) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.variant) {
            case 2:
                // Search as you type: a new non-empty keyword starts again at page 1
                SearchActivity a = (SearchActivity) this.activity;
                // Because of trim, "  cat " and "cat" count as the same keyword. Text that is
                // empty or only spaces, and a repeat of the last keyword, start no search. The
                // keyword is stored and the page reset before startSearch runs.
                String keyword = s.toString().trim();
                if (!keyword.isEmpty() && !keyword.equals(SearchActivity.getLastKeyword(a))) {
                    SearchActivity.setLastKeyword(a, keyword);
                    SearchActivity.resetPage(a);
                    SearchActivity.startSearch(a, keyword);
                }
                return;
            default:
                return;
        }
    }
}
