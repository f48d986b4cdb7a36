/*
 * Loads a playable ad's HTML from a file and accepts it only while the asset is active, the size
 * is within 5,000,000 bytes and the SHA-256 matches. document then wraps the accepted bytes behind
 * a Content-Security-Policy meta tag and an injected script.
 */
package com.bellaren.sdk.playable;

import com.bellaren.sdk.model.AdAsset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PlayableContent {
    public static final int MAX_BYTES = 5_000_000;
    public static final String ORIGIN = "https://playable.vendor.example/";
    public static final String CSP = "default-src 'none'; script-src 'unsafe-inline'; "
            + "style-src 'unsafe-inline'; img-src data:; media-src data: blob:; "
            + "font-src data:; connect-src 'none'; frame-src 'none'; object-src 'none'; "
            + "base-uri 'none'; form-action 'none'";

    private PlayableContent() {}

    /**
     * Streams in 8 KB chunks and fails before a write would pass MAX_BYTES, so exactly 5,000,000
     * bytes is accepted and one byte more throws.
     */
    public static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > MAX_BYTES) throw new IOException("Playable exceeds 5 MB");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public static byte[] verified(AdAsset asset, File file) throws IOException, NoSuchAlgorithmException {
        // Empty files and files over the limit are rejected by length before they are read, and
        // read still caps the bytes if the file grows meanwhile.
        if (!asset.isActiveNow() || file.length() <= 0 || file.length() > MAX_BYTES) {
            throw new IOException("Invalid playable lease/size");
        }
        byte[] bytes; try (InputStream input = new FileInputStream(file)) { bytes = read(input); }
        StringBuilder digest = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
        // characters, the form that isActiveAt requires for the stored checksum.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // A non-playable asset with no checksum always fails here, because a non-null string never
        // equals null.
        if (!digest.toString().equals(asset.getContentSha256())) throw new IOException("Playable checksum mismatch");
        return bytes;
    }

    public static String document(byte[] html, String injectedScript) throws IOException {
        String source = new String(html, StandardCharsets.UTF_8);
        // Needs at least one head tag, any case and any attributes; without one the content is
        // rejected rather than wrapped.
        if (!Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(source).find()) {
            throw new IOException("Playable lacks head");
        }
        // The policy and the injected script come before the playable's own markup, so they take
        // effect first.
        return "<!doctype html>"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"" + CSP + "\">"
                + "<script>" + injectedScript + "</script>" + source;
    }
}
