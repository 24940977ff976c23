/*
 * Hashes text with SHA-256 over its UTF-8 bytes and returns the digest as 64 uppercase hex
 * characters.
 */
package ee.almemex.util;

import java.security.MessageDigest;

public class Sha256Util {
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // A negative byte is formatted as its unsigned value, so -1 becomes "FF".
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static String sha256(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return toHex(digest.digest(s.getBytes("UTF-8")));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
