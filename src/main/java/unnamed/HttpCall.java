package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one ApiRequest over a fresh HttpURLConnection using the shared ClientConfig and returns the
 * body as text. execute tries once and, when the config allows, repeats only after a
 * ConnectException. executeOnce sets timeouts and headers, connects, lets the certificate pinner
 * inspect the connection, writes any form body, then reads the success or error stream to the end.
 */
public final class HttpCall {
    private final ClientConfig config;
    private final ApiRequest request;

    HttpCall(ClientConfig config, ApiRequest request) {
        this.config = config;
        this.request = request;
    }

    /** Runs the request; with retryOnConnectionFailure a failed connect is tried once more. */
    public HttpResult execute() throws IOException {
        try {
            return executeOnce();
        } catch (ConnectException e) {
            // Only connection failures are retried, and at most once; read timeouts and other
            // IOExceptions propagate straight away.
            if (!config.retryOnConnectionFailure)
                throw e;
            return executeOnce();
        }
    }

    private HttpResult executeOnce() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(config.connectTimeoutMillis);
            conn.setReadTimeout(config.readTimeoutMillis);
            conn.setRequestMethod(request.method);
            // Header names and values are parallel lists and are read by the same index.
            for (int i = 0; i < request.headerNames.size(); i++)
                conn.setRequestProperty(request.headerNames.get(i), request.headerValues.get(i));
            byte[] body = request.body != null ? request.body.bytes() : null;
            if (body != null) {
                // Set after the request headers, so it replaces any Content-Type given there
                // whenever a body is sent.
                conn.setRequestProperty("Content-Type", FormBody.CONTENT_TYPE);
                conn.setDoOutput(true);
                // A fixed length sends the body with a Content-Length instead of buffering or
                // chunking it.
                conn.setFixedLengthStreamingMode(body.length);
            }
            conn.connect();
            // The pin check runs after the handshake and before any body byte is written, so a
            // failing check that throws stops the request before upload.
            if (config.certificatePinner != null)
                config.certificatePinner.check(conn);
            if (body != null) {
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Status 400 and above read the error stream, which may be null; then the body is
            // empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1;)
                    buf.write(chunk, 0, n);
                in.close();
            }
            // Only the body text is passed on; the status code is not part of the result.
            return new HttpResult(new ApiResponse(buf.toString("UTF-8")));
        } finally {
            // Runs on every path, including exceptions, releasing the connection.
            conn.disconnect();
        }
    }
}
