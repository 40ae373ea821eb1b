/*
 * Reads two cache metadata entries: the content length under exo_len, -1 when absent, and the
 * redirect URI under exo_redir, null when absent.
 */
package unnamed;

import android.net.Uri;

import androidx.media3.datasource.cache.ContentMetadata;

public abstract class ContentMetadataUtil {

    public static long getContentLength(ContentMetadata metadata) {
        return metadata.get("exo_len", -1L);
    }

    public static Uri getRedirectUri(ContentMetadata metadata) {
        String redirectUri = metadata.get("exo_redir", (String) null);
        return redirectUri != null ? Uri.parse(redirectUri) : null;
    }

}
