/*
 * Routes an editor action from an EditText to the matching activity's handler, selected by
 * variant: 0 goes to PlayerActivity's danmaku input, 1 to SearchActivity. activity is stored as
 * Object and cast at dispatch time, so the object passed in must match the variant or the cast
 * throws ClassCastException.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cydanix.app.PlayerActivity;
import com.cydanix.app.SearchActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final Object activity;
    public final EditText input;
    public final int variant;

    public EditorActionListener(Object activity, EditText input, int variant) {
        this.activity = activity;
        this.input = input;
        this.variant = variant;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The handler's return value is passed back, telling the TextView whether the action was
        // consumed.
        switch (this.variant) {
            case 0:
                return PlayerActivity.dispatchDanmakuEditorAction((PlayerActivity) this.activity, this.input, view,
                        actionId, event);
            case 1:
                return SearchActivity.dispatchEditorAction((SearchActivity) this.activity, this.input, view,
                        actionId, event);
            default:
                // Unknown variants consume nothing, so the default IME behaviour still runs.
                return false;
        }
    }
}
