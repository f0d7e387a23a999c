/*
 * Computes the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
package com.alnedex.flutter_plugin_tt_webview.commutils.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptDESUtil {

    /**
     * 字符串的MD5, lowercase hex
     */
    public static String stringToMD5(String string) {
        try {
            // String.valueOf turns null into the text "null", which is hashed instead of failing.
            byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(string).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking maps the signed byte to 0 to 255, so -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
