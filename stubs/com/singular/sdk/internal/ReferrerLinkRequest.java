// Stand-in for the Singular SDK's link-shortener request (Singular is not on Maven Central; the
// name is this stand-in's own): POSTs the parameters as a JSON object to the shortener and answers
// the callback on the main thread with the "short_link" of the reply, or with an error. setBaseUrl() points the shortener's host
// elsewhere (the local ad server), keeping the path and the signed query.
package com.singular.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.singular.sdk.ShortLinkHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class ReferrerLinkRequest implements Runnable {
    private static volatile String baseUrl;

    private final String url;
    private final HashMap params;
    private final ShortLinkHandler callback;
    private final int kind;

    public ReferrerLinkRequest(String url, HashMap params, ShortLinkHandler callback, int kind) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.kind = kind;
    }

    /** scheme://host[:port] that replaces the shortener's own; null restores it. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    @Override
    public void run() {
        String shortLink = null;
        String error = null;
        try {
            URL target = new URL(url);
            if (baseUrl != null) {
                target = new URL(baseUrl.replaceAll("/+$", "") + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            connection.disconnect();
            if (code / 100 != 2) {
                error = "HTTP " + code;
            } else {
                shortLink = new JSONObject(body.toString("UTF-8")).optString("short_link", null);
                if (shortLink == null || shortLink.isEmpty()) {
                    shortLink = null;
                    error = "no short_link in reply";
                }
            }
        } catch (Exception e) {
            error = "Error sending request: " + e;
        }
        final String link = shortLink;
        final String message = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (link != null) callback.onSuccess(link);
            else callback.onError(message);
        });
    }
}
