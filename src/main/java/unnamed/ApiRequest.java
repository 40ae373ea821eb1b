/*
 * Holds the url, method, form body and header names and values of one request. The header lists
 * are copied in the constructor, so later changes to the caller's lists don't reach it. The
 * constructor is package-private.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ApiRequest {
    public final String url;
    public final String method;
    public final FormBody body;
    public final List<String> headerNames;
    public final List<String> headerValues;

    ApiRequest(String url, String method, FormBody body, List<String> headerNames, List<String> headerValues) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headerNames = new ArrayList<String>(headerNames);
        this.headerValues = new ArrayList<String>(headerValues);
    }
}
