/*
 * Consumer that forwards an Exception to a PacketConsumerHardwareBufferFrameQueue listener. Mode 0
 * calls PacketConsumerHardwareBufferFrameQueue.a, and any other mode calls e. The accepted object
 * is cast to Exception, so any other type throws ClassCastException.
 */
package unnamed;

import androidx.media3.common.util.Consumer;
import androidx.media3.effect.PacketConsumerHardwareBufferFrameQueue;

public final class ExceptionForwardingConsumer implements Consumer {

    public final int mode;
    public final PacketConsumerHardwareBufferFrameQueue.Listener listener;

    public ExceptionForwardingConsumer(PacketConsumerHardwareBufferFrameQueue.Listener listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void accept(Object object) {
        switch (mode) {
            case 0:
                PacketConsumerHardwareBufferFrameQueue.a(listener, (Exception) object);
                break;

            default:
                PacketConsumerHardwareBufferFrameQueue.e(listener, (Exception) object);
                break;
        }
    }

}
