// Stand-in for the Singular SDK's URL helper: appends one URL-encoded query parameter.
package J3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class J {
    public static String b(String url, String key, String value) {
        try {
            String separator = url.indexOf('?') >= 0 ? "&" : "?";
            return url + separator + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
