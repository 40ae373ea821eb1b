package unnamed;

// A response body, already read as UTF-8 text
public final class ApiResponse {
    /**
     * Holds the whole body; an error body or an empty one arrives here as well.
     */
    private final String text;

    public ApiResponse(String text) {
        this.text = text;
    }

    public String string() {
        return text;
    }
}
