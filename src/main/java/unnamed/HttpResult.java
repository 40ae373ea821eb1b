package unnamed;

// Result of HttpCall.execute(): the response body
public final class HttpResult {
    /**
     * Set once in the constructor and never reassigned.
     */
    public final ApiResponse body;

    public HttpResult(ApiResponse body) {
        this.body = body;
    }
}
