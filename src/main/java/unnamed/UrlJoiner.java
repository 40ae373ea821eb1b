package unnamed;

/** Joins playlist lines onto the playlist's base URL. */
public final class UrlJoiner {

    /**
     * Appends line to base; a line starting with "/" is joined to the scheme and host of base only,
     * for example ("http://h:80/a/", "/b.ts") gives "http://h:80/b.ts".
     */
    public static String concat(String base, String line) {
        if (line.startsWith("/")) {
            int scheme = base.indexOf("://");
            // Without "://" the search starts at index 0, so base "h/a/" keeps only "h".
            int path = base.indexOf('/', scheme < 0 ? 0 : scheme + 3);
            return (path < 0 ? base : base.substring(0, path)) + line;
        }
        // Other lines are appended as is, so base must end with "/".
        return base + line;
    }
}
