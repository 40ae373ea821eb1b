/*
 * Maps a Map.Entry according to variant: variant 0 passes the entry's key and value to the
 * projector's transformEntry, and any other variant wraps the entry with the projector in an
 * EntryView.
 */
package unnamed;

import java.util.Map;

public final class EntryMapper implements MapFunction {
    public final EntryProjector delegate;
    public final int variant;

    @Override // unnamed.MapFunction
    public final Object apply(Object entry) {
        switch (this.variant) {
            case 0:
                Map.Entry entry2 = (Map.Entry) entry;
                Object key = entry2.getKey();
                Object value = entry2.getValue();
                return this.delegate.transformEntry(key, value);
            default:
                Map.Entry entry3 = (Map.Entry) entry;
                EntryProjector entryProjector = this.delegate;
                // These getClass calls act as null checks; a null projector or entry throws
                // NullPointerException here.
                entryProjector.getClass();
                entry3.getClass();
                return new EntryView(entry3, entryProjector);
        }
    }

    public EntryMapper(EntryProjector entryProjector, int i) {
        this.variant = i;
        this.delegate = entryProjector;
    }
}
