/*
 * Encodes parallel name and value lists as an application/x-www-form-urlencoded body in UTF-8,
 * which HttpCall sends with CONTENT_TYPE.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

// application/x-www-form-urlencoded body, UTF-8
public final class FormBody {
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    public final List<String> names;
    public final List<String> values;

    /**
     * names and values pair up by index; values needs at least as many entries as names, or
     * bytes() throws IndexOutOfBoundsException.
     */
    public FormBody(List<String> names, List<String> values) {
        this.names = names;
        this.values = values;
    }

    /** "a=1&b=x+y" as UTF-8 bytes */
    public byte[] bytes() {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0)
                    sb.append('&');
                // URLEncoder turns spaces into + and escapes reserved characters: q with a b&c
                // becomes q=a+b%26c. Empty lists give an empty body.
                sb.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(values.get(i), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this cannot happen in practice.
            throw new AssertionError(e);
        }
    }
}
