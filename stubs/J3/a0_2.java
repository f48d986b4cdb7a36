// Stand-in for the Singular SDK's utilities: clock (d.p()), error log (c) and request signature (q).
package J3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a0_2 {
    public static final a0_2 d = new a0_2();

    public long p() {
        return System.currentTimeMillis();
    }

    public static void c(Throwable error) {
        System.out.println("Singular: " + error);
    }

    // Hex SHA-1 of the secret followed by the signed data.
    public static String q(String data, String secret) {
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
