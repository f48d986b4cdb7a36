// Stand-in for the Singular SDK's utilities: clock, error log (logException, this stand-in's own
// name) and request signature (sha1Hash).
package com.singular.sdk.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void logException(Throwable error) {
        System.out.println("Singular: " + error);
    }

    // Hex SHA-1 of the secret followed by the signed data.
    public static String sha1Hash(String data, String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((secret + data).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
