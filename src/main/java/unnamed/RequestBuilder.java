/*
 * Collects a URL, method, form body and headers, then build() passes them all to ApiRequest. The
 * method is GET with a null body until method() is called. Headers are kept as two parallel lists,
 * so name i pairs with value i, and duplicate names are all kept in the order added.
 */
package unnamed;

import java.util.ArrayList;

public final class RequestBuilder {
    private String url;
    private String method = "GET";
    private FormBody body;
    private final ArrayList<String> headerNames = new ArrayList<String>();
    private final ArrayList<String> headerValues = new ArrayList<String>();

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder method(String method, FormBody body) {
        this.method = method;
        this.body = body;
        return this;
    }

    public RequestBuilder header(String name, String value) {
        headerNames.add(name);
        headerValues.add(value);
        return this;
    }

    public ApiRequest build() {
        return new ApiRequest(url, method, body, headerNames, headerValues);
    }
}
