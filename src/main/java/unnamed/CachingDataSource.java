package unnamed;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * Tees the upstream data into a file under cacheDir, and serves later opens of the same URI from
 * that file.
 */
public final class CachingDataSource implements DataSource {
    public final DataSource upstream;
    public final File cacheDir;
    public File cacheFile;
    public FileOutputStream cacheOutput;
    public boolean readingFromCache;
    public FileInputStream cacheInput;
    public DataSpec dataSpec;

    public CachingDataSource(DataSource upstream, File cacheDir) {
        this.upstream = upstream;
        this.cacheDir = cacheDir;
    }

    public final void addTransferListener(TransferListener listener) {
        this.upstream.addTransferListener(listener);
    }

    /**
     * Closes every stream even if an earlier close fails, and clears the fields so close can be
     * called again.
     */
    public final void close() {
        FileInputStream input = this.cacheInput;
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }

            this.cacheInput = null;
        }

        FileOutputStream output = this.cacheOutput;
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }

            // Closed before the end of input: the partial file is deleted, not kept as whole.
            this.cacheFile.delete();
            this.cacheOutput = null;
        }

        try {
            // Closes upstream even when the data came from the cache and upstream was never
            // opened.
            this.upstream.close();
        } catch (Exception ignored) {
        }

    }

    public final Map<String, List<String>> getResponseHeaders() {
        return this.upstream.getResponseHeaders();
    }

    public final Uri getUri() {
        DataSpec spec = this.dataSpec;
        return spec != null ? spec.uri : null;
    }

    public final long open(DataSpec spec) {
        try {
            this.dataSpec = spec;
            String cacheKey = spec.uri.toString();
            // Cache files are named by the hex MD5 of the URI, or its hash code if hashing fails
            try {
                // Example: the 16-byte digest gives a 32-character lowercase hex name.
                byte[] digest = MessageDigest.getInstance("MD5").digest(cacheKey.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < digest.length; ++i) {
                    hex.append(String.format("%02x", digest[i]));
                }

                cacheKey = hex.toString();
            } catch (Exception e) {
                cacheKey = Integer.toHexString(cacheKey.hashCode());
            }

            // Playlists go to an m3u8 folder and everything else to a ts folder, so both kinds
            // with the same key never share a file.
            boolean isPlaylist = spec.uri.toString().contains("local.php") || spec.uri.toString().endsWith(".m3u8");
            String relativePath = (isPlaylist ? "m3u8" : "ts") + "/" + cacheKey + (isPlaylist ? ".m3u8" : ".ts");

            this.cacheFile = new File(this.cacheDir, relativePath);
            // A file of 100 bytes or less, such as one cut short, is not trusted and is fetched
            // again. A request bounded in length goes upstream.
            if (spec.length == C.LENGTH_UNSET && this.cacheFile.exists() && this.cacheFile.length() > 100L) {
                this.cacheInput = new FileInputStream(this.cacheFile);
                this.cacheInput.skip(spec.position);
                this.cacheOutput = null;
                this.readingFromCache = true;
                // The length is known when reading the cache: what is left from the position. The
                // upstream branch returns -1, meaning the length is unknown.
                return this.cacheFile.length() - spec.position;
            } else {
                this.upstream.open(spec);
                this.readingFromCache = false;
                // Only a read of the whole resource is stored. Opening the stream truncates any
                // existing partial file; the m3u8 or ts subfolder must already exist or this throws.
                this.cacheOutput = spec.position == 0 && spec.length == C.LENGTH_UNSET
                        ? new FileOutputStream(this.cacheFile) : null;
                return -1L;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int read(byte[] buffer, int offset, int length) {
        try {
            if (this.readingFromCache) {
                return this.cacheInput.read(buffer, offset, length);
            } else {
                int read = this.upstream.read(buffer, offset, length);
                // Only bytes actually read are written, at the same offset into the buffer.
                if (read > 0 && this.cacheOutput != null) {
                    this.cacheOutput.write(buffer, offset, read);
                }

                // End of input or zero bytes closes the cache file, so later reads just pass
                // through.
                if (read <= 0 && this.cacheOutput != null) {
                    this.cacheOutput.close();
                    this.cacheOutput = null;
                }

                return read;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows checked exceptions without wrapping them, because the interface methods declare
     * none.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
