/*
 * Keeps a lock-free array of references that grows on demand. Reads past the end return null
 * instead of throwing, and a write past the end copies the old slots into a larger
 * AtomicReferenceArray before publishing it through the volatile field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class AtomicGrowableArray {
    private volatile AtomicReferenceArray array;

    public AtomicGrowableArray(int i) {
        this.array = new AtomicReferenceArray(i);
    }

    /**
     * Reports capacity, not the number of slots set.
     */
    public final int size() {
        return this.array.length();
    }

    public final Object get(int i) {
        AtomicReferenceArray atomicReferenceArray = this.array;
        return i < atomicReferenceArray.length() ? atomicReferenceArray.get(i) : null;
    }

    public final void set(int i, ArrayElement value) {
        AtomicReferenceArray atomicReferenceArray = this.array;
        int length = atomicReferenceArray.length();
        if (i < length) {
            atomicReferenceArray.set(i, value);
            return;
        }
        // Grow to at least twice the current length
        AtomicReferenceArray atomicReferenceArray2 = new AtomicReferenceArray(i + 1 < length * 2 ? length * 2 : i + 1);
        // Example: length 4 with set(10) allocates max(8, 11) = 11 slots; from length 0, i + 1
        // always wins because twice zero is zero.
        for (int i2 = 0; i2 < length; i2++) {
            atomicReferenceArray2.set(i2, atomicReferenceArray.get(i2));
        }
        atomicReferenceArray2.set(i, value);
        // The new array is published only after it is filled, so readers never see it half copied.
        this.array = atomicReferenceArray2;
    }
}
