// Stand-in for the Singular SDK's referrer-link URL helper: appends one URL-encoded query parameter.
package com.singular.sdk.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReferrerLinkService {
    public static String appendParamToUrl(String url, String key, String value) {
        try {
            String separator = url.indexOf('?') >= 0 ? "&" : "?";
            return url + separator + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
