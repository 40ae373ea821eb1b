package unnamed;

// Result of HttpCall.execute(): status code and body
public final class HttpResult {
    public final int code;
    public final ApiResponse body;

    public HttpResult(int code, ApiResponse body) {
        this.code = code;
        this.body = body;
    }
}
