/*
 * Builds a one-off impression token by joining the client token, the timestamp and 8 random bytes
 * in hex with underscores, then hashing that string with SHA-256 into 64 lowercase hex characters.
 * The random salt makes two calls with the same arguments give different results.
 */
package com.bellaren.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class ImpressionHasher {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each byte becomes exactly two lowercase hex digits, and a negative byte is formatted from
     * its unsigned value, so (byte)-1 gives "ff" and not "-1".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String generateImpressionHash(String clientToken, long timestamp) {
        try {
            byte[] randomBytes = new byte[8];
            RANDOM.nextBytes(randomBytes);
            String saltedData = String.format(Locale.US, "%s_%d_%s", clientToken, timestamp, bytesToHex(randomBytes));

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(saltedData.getBytes());
            return bytesToHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // Used only if SHA-256 is unavailable; it returns the readable token and timestamp
            // joined with a random long instead of a hash.
            return String.format(Locale.US, "%s_%d_%d", clientToken, timestamp, Math.abs(RANDOM.nextLong()));
        }
    }
}
