/*
 * Consumer of String values whose variant picks the IntentSanitizer static method that receives
 * them: 0 goes to a, any other variant to b. A non-String argument throws ClassCastException.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Consumer;

public final class IntentSanitizerConsumer implements Consumer {
    public final int variant;

    @Override // androidx.core.util.Consumer
    public final void accept(Object action) {
        switch (this.variant) {
            case 0:
                IntentSanitizer.a((String) action);
                return;
            default:
                IntentSanitizer.b((String) action);
                return;
        }
    }

    public IntentSanitizerConsumer(int i) {
        this.variant = i;
    }
}
