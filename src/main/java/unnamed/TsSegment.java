package unnamed;

/** One media segment of an HLS playlist; start and duration in milliseconds. */
public final class TsSegment {
    public final String url;
    public final long start;
    public final long duration;

    /**
     * Stored as given, with no check on negative or zero values.
     */
    public TsSegment(String url, long start, long duration) {
        this.url = url;
        this.start = start;
        this.duration = duration;
    }
}
