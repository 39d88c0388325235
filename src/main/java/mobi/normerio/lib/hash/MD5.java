/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, or null when the
 * platform lacks MD5 or UTF-8.
 */
package mobi.normerio.lib.hash;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String hash(String toHashAndEncode) {
        String hashedText;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(toHashAndEncode.getBytes("UTF-8")); // setting encoding is required
            // Signum 1 reads the 16 digest bytes as a non-negative number, so no minus sign
            // appears.
            BigInteger hashInt = new BigInteger(1, md5.digest());

            // Zero-pads to 32 digits, e.g. a digest whose first byte is 0x0a keeps its leading
            // "0".
            hashedText = String.format("%032x", hashInt);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            hashedText = null;
        }
        return hashedText;
    }
}
