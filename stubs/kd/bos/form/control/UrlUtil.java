// Stand-in of the platform's url helper.
package kd.bos.form.control;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UrlUtil {
    /** The value of a query parameter of the url, or null. */
    public static String getParam(String url, String name) {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Whether a link may be shown: web, mail and relative links pass; script and data schemes and markup do not. */
    public static boolean checkUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        String u = url.trim().toLowerCase(java.util.Locale.ENGLISH);
        if (u.matches(".*[<>\"'\\s].*")) {
            return false;
        }
        int colon = u.indexOf(':');
        int slash = u.indexOf('/');
        if (colon < 0 || slash >= 0 && slash < colon) {
            return true;
        }
        String scheme = u.substring(0, colon);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto") || scheme.equals("tel");
    }
}
