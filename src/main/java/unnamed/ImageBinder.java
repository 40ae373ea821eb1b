/*
 * Shows a bitmap for a URL in an ImageView. It tries the in-memory LRU cache first, then a decoded
 * file in diskCacheDir, and otherwise clears the view and queues a download task. A bitmap found
 * on disk is also put into the memory cache, so the next load of the same URL skips the file read.
 * trimDiskCache deletes the least recently modified files until the directory is back under 50 MB;
 * it is synchronized, so two trims never work through the same listing at once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cydanix.app.GlobalExecutors;

import java.io.File;
import java.util.Arrays;

// Fills ImageViews from URLs: memory cache, then disk cache, then a download (DispatchRunnable 18)
public final class ImageBinder {
    private static final long DISK_CACHE_MAX_BYTES = 50L * 1024 * 1024;

    // Sized in KB, 1/8 of the heap
    public static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Each entry is charged its pixel bytes in KB, the same unit as the capacity. For
            // example, a 256 MB heap gives a capacity of 32768 KB, which is 32 bitmaps of 1024 KB
            // each.
            return value.getByteCount() / 1024;
        }
    };
    /**
     * When this is null, both load and trimDiskCache skip the disk layer entirely.
     */
    public static File diskCacheDir;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void bind(ImageView view, String url) {
        load(view, url);
    }

    public static void load(ImageView view, String url) {
        // A null or empty URL clears the view, so a recycled view never keeps its previous
        // picture.
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        Bitmap bmp = memoryCache.get(url);
        if (bmp != null) {
            view.setImageBitmap(bmp);
            return;
        }
        File dir = diskCacheDir;
        if (dir != null) {
            // The file name is url.hashCode() in hex; for example, a hash of 255 gives the name
            // "ff".
            File f = new File(dir, Integer.toHexString(url.hashCode()));
            if (f.isFile()) {
                bmp = BitmapFactory.decodeFile(f.getPath());
                // A file that fails to decode is not shown; control falls through to the download
                // path.
                if (bmp != null) {
                    memoryCache.put(url, bmp);
                    view.setImageBitmap(bmp);
                    return;
                }
            }
            // This is reached on every disk miss and creates the cache directory if it does not
            // exist yet.
            dir.mkdirs();
        }
        // Clear a recycled view's old image until the download arrives
        view.setImageDrawable(null);
        // The view and URL go to DispatchRunnable variant 18 through GlobalExecutors, and load
        // returns without waiting for it.
        GlobalExecutors.submit(new DispatchRunnable(18, url, view));
    }

    /** Deletes the oldest files until the disk cache is under its size cap. */
    public static synchronized void trimDiskCache() {
        File dir = diskCacheDir;
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null)
            return;
        final long[] modified = new long[files.length];
        long[] sizes = new long[files.length];
        Integer[] order = new Integer[files.length];
        long total = 0;
        for (int i = 0; i < files.length; i++) {
            modified[i] = files[i].lastModified();
            sizes[i] = files[i].length();
            total += sizes[i];
            order[i] = i;
        }
        // order holds indices sorted by ascending modification time, so the oldest file comes
        // first; modified is final so the lambda can capture it.
        Arrays.sort(order, (a, b) -> Long.compare(modified[a], modified[b]));
        // For example, a 60 MB total with a 50 MB cap deletes the oldest files until the total is
        // at most 50 MB. A failed delete leaves total unchanged and the loop moves on to the next
        // file.
        for (int i = 0; i < order.length && total > DISK_CACHE_MAX_BYTES; i++) {
            if (files[order[i]].delete())
                total -= sizes[order[i]];
        }
    }
}
