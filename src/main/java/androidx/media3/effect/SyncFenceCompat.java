/*
 * Wraps a sync fence as an owned file descriptor so a caller can wait on it and later release it.
 * A fence comes from a raw descriptor number, which this object then owns, or from a SyncFence
 * whose descriptor is copied out through a Parcel. await polls that descriptor and close releases
 * it.
 */
package androidx.media3.effect;

import android.hardware.SyncFence;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.IOException;

import unnamed.SyncFenceParceler;
import unnamed.ViewStyler;

public class SyncFenceCompat implements AutoCloseable {
    private final ParcelFileDescriptor parcelFileDescriptor;

    private SyncFenceCompat(ParcelFileDescriptor parcelFileDescriptor) {
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    /**
     * adoptFd takes ownership of descriptor i, so the caller must not close it separately.
     */
    public static SyncFenceCompat adoptFenceFileDescriptor(int i) {
        return new SyncFenceCompat(ParcelFileDescriptor.adoptFd(i));
    }

    public static SyncFenceCompat duplicate(SyncFence syncFence) {
        return new SyncFenceCompat(readFileDescriptor(syncFence));
    }

    private static ParcelFileDescriptor readFileDescriptor(SyncFence syncFence) {
        Parcel repackParcel = Parcel.obtain();
        try {
            SyncFenceParceler.writeToParcel(syncFence, repackParcel);
            // Rewinding lets the reads start at what writeToParcel just wrote: a leading boolean
            // passed to checkState, then the descriptor.
            repackParcel.setDataPosition(0);
            ViewStyler.checkState(repackParcel.readBoolean());
            // The descriptor read is a duplicate, so it outlives the recycled parcel.
            return repackParcel.readFileDescriptor();
        } finally {
            // The finally block recycles the parcel even when the write or a read throws.
            repackParcel.recycle();
        }
    }

    /**
     * Waits up to i milliseconds for the descriptor to become readable; a negative i waits without
     * limit.
     */
    public boolean await(int i) {
        StructPollfd structPollfd = new StructPollfd();
        structPollfd.fd = this.parcelFileDescriptor.getFileDescriptor();
        StructPollfd[] events = {structPollfd};
        events[0].events = (short) OsConstants.POLLIN;
        events[0].revents = (short) 0;
        try {
            // Returns true only when poll reports the single descriptor ready, and false on
            // timeout.
            return Os.poll(events, i) == 1;
        } catch (ErrnoException e) {
            // rethrow throws the ErrnoException unchanged; the throw keyword only satisfies the
            // compiler.
            throw rethrow(e);
        }
    }

    @Override
    public void close() throws IOException {
        this.parcelFileDescriptor.close();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
