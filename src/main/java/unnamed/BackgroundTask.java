/*
 * Runnable that packs one of several deferred jobs into three untyped slots and a variant code
 * fixed at construction; run casts the slots to the types its variant needs and hands them on.
 * Variants 4, 8, 9 and 10 forward to static methods on DanmakuView, MainActivity and
 * PlayerActivity. Variant 5 runs a whole SSDP device search on the calling thread, and any other
 * variant does nothing. The search stores its lock and socket on the scanner and posts each new
 * device through the scanner's handler. Its finally block always clears the scanning flag,
 * releases resources and posts the full list.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.cydanix.app.DanmakuView;
import com.cydanix.app.HistoryManager;
import com.cydanix.app.MainActivity;
import com.cydanix.app.PlayerActivity;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Set;

public final class BackgroundTask implements Runnable {
    public final Object extra;
    public final Object payload;
    public final Object receiver;
    public final int variant;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 4:
                DanmakuView.fetchDanmaku((DanmakuView) this.receiver, (String) this.payload, (String) this.extra);
                return;
            case 5: {
                DlnaScanner dlnaScanner = (DlnaScanner) this.receiver;
                Set set = (Set) this.payload;
                DeviceFoundCallback deviceFoundCallback = (DeviceFoundCallback) this.extra;
                // Stays null when no WifiManager exists or acquiring throws, so the scanner's
                // field may end up holding null.
                WifiManager.MulticastLock multicastLock = null;
                try {
                    WifiManager wifiManager = (WifiManager) dlnaScanner.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        multicastLock = wifiManager.createMulticastLock("CydaNixApp-SSDP");
                        // Not reference-counted, so a single release frees the lock however many
                        // times acquire was called.
                        multicastLock.setReferenceCounted(false);
                        multicastLock.acquire();
                        Log.i("DlnaScanner", "MulticastLock acquired");
                    }
                } catch (Exception e) {
                    Log.w("DlnaScanner", "MulticastLock acquire failed: " + e.getMessage());
                    multicastLock = null;
                }
                dlnaScanner.multicastLock = multicastLock;
                try {
                    MulticastSocket socket = DlnaScanner.createSocket();
                    dlnaScanner.socket = socket;
                    InetAddress address = InetAddress.getByName(DlnaScanner.searchAddress);
                    DlnaScanner.sendSearchRequest(socket, address);
                    // One buffer is reused for every packet; each reply is decoded only up to
                    // getLength, so leftover bytes from an earlier, longer packet are ignored.
                    byte[] buffer = new byte[8192];
                    long startTime = System.currentTimeMillis();
                    int i = 0;
                    // The loop ends when scanning is cleared or 6000 ms have passed since the
                    // first request. Both are checked only between receives, so a blocked receive
                    // delays the exit until it returns or times out.
                    while (dlnaScanner.scanning && System.currentTimeMillis() - startTime < 6000) {
                        try {
                            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                            socket.receive(datagramPacket);
                            DlnaDevice device = DlnaScanner.parseResponse(new String(datagramPacket.getData(), 0, datagramPacket.getLength(), "UTF-8"));
                            // Set.add returns false for a device already present, so repeated
                            // replies from the same device (by DlnaDevice equality) are fetched
                            // and reported only once.
                            if (device != null && set.add(device)) {
                                // A null description leaves the device with only the fields parsed
                                // from the SSDP reply.
                                String description = DlnaScanner.fetchDescription(device.location);
                                if (description != null) {
                                    DlnaScanner.applyDescription(device, description);
                                }
                                Log.i("DlnaScanner", "Found device: name=" + device.name + ", ip=" + device.ip + ", renderer=" + device.renderer + ", controlUrl=" + device.controlUrl + ", location=" + device.location);
                                // Posted through the scanner's handler rather than invoked on this
                                // thread.
                                dlnaScanner.handler.post(new DispatchRunnable(10, deviceFoundCallback, device));
                            }
                        } catch (SocketTimeoutException timeout) {
                            // resend the search request up to three times
                            if (i < 3) {
                                // After the third resend, later timeouts only re-enter the loop,
                                // which keeps receiving until the 6000 ms window or the scanning
                                // flag ends it.
                                DlnaScanner.sendSearchRequest(socket, address);
                                i++;
                            }
                        }
                    }
                } catch (Exception e2) {
                    // Any other failure, such as socket creation or a non-timeout receive error,
                    // ends the whole scan; the finally block still reports what was collected.
                    Log.w("DlnaScanner", "SSDP scan error: " + e2.getMessage());
                } finally {
                    dlnaScanner.scanning = false;
                    dlnaScanner.finishScan();
                    dlnaScanner.releaseResources();
                    // A copy is posted so the list the callback gets does not change if the set is
                    // modified later; it is posted even when the scan failed.
                    dlnaScanner.handler.post(new DispatchRunnable(11, deviceFoundCallback, new ArrayList(set)));
                }
                return;
            }
            case 8:
                MainActivity.resetGbookDialog((MainActivity) this.receiver, (EditText) this.payload, (ProgressBar) this.extra);
                return;
            case 9:
                MainActivity.playHistoryItemAsync((MainActivity) this.receiver, (AlertDialog[]) this.payload, (HistoryManager.HistoryItem) this.extra);
                return;
            case 10:
                PlayerActivity.scrollToCurrentEpisode((PlayerActivity) this.receiver, (LinearLayout) this.payload, (ScrollView) this.extra);
                return;
        }
    }

    /**
     * What each slot means depends on variant; objects of the wrong type for that variant fail
     * only when run casts them, with ClassCastException.
     */
    public BackgroundTask(Object receiver, Object payload, Object extra, int variant) {
        this.variant = variant;
        this.receiver = receiver;
        this.payload = payload;
        this.extra = extra;
    }
}
