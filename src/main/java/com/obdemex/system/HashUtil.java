/*
 * Computes the MD5 digest of a whole byte array and returns it as lowercase hex, or logs and
 * returns null if the platform has no MD5 provider.
 */
package com.obdemex.system;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String md5Hex(byte[] buffer) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer, 0, buffer.length);
            byte[] md5 = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : md5) {
                // %02x writes each byte as two unsigned hex digits, so 0x0a becomes 0a and a
                // successful result is always 32 characters.
                builder.append(String.format("%02x", b));
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(HashUtil.class.getCanonicalName(), e.getMessage(), e);
            return null;
        }
    }
}
