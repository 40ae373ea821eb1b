package unnamed;

import android.text.Html;
import android.text.Spanned;

/**
 * Parses HTML into styled text using the platform's legacy spacing mode.
 */
public final class HtmlConverter {
    public static Spanned fromHtml(String s) {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
    }
}
