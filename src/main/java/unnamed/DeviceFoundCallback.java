package unnamed;

import java.util.List;

/** Hears the renderers a DLNA scan found, on the main thread. */
public interface DeviceFoundCallback {
    /**
     * Only renderers with a control URL arrive; the list can be empty.
     */
    void onDevicesFound(List<DlnaDevice> devices);
}
