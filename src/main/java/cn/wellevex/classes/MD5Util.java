/*
 * Hashes text with MD5; StaticClass uses it for the daily token.
 */
package cn.wellevex.classes;

import java.security.MessageDigest;

public class MD5Util {
    /** The 32-character lowercase hex MD5 of the UTF-8 text. */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0 to 255, so -1 prints as ff rather than a
                // sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
