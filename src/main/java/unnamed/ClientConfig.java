/*
 * Knobs HttpCall reads per request; null certificatePinner skips pinning.
 */
package unnamed;

// Settings for HttpClient
public final class ClientConfig {
    public int connectTimeoutMillis;
    public int readTimeoutMillis;
    public boolean retryOnConnectionFailure;
    public SslPinner certificatePinner;
}
