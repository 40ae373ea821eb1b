/*
 * Creates HttpCalls that all share this client's single ClientConfig object.
 */
package unnamed;

// Small HTTP client over HttpURLConnection
public final class HttpClient {
    final ClientConfig config;

    public HttpClient(ClientConfig config) {
        this.config = config;
    }

    public HttpCall newCall(ApiRequest request) {
        return new HttpCall(config, request);
    }
}
