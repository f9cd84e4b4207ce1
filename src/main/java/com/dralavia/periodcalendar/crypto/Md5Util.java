/*
 * Computes an MD5 digest of a string and returns it as lowercase hex, two characters per byte, so
 * the result is 32 characters long.
 */
package com.dralavia.periodcalendar.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public Md5Util() {

    }

    public String toHex(byte[] digesta) {
        // A null digest gives an empty string instead of an exception.
        if (digesta == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(digesta.length * 2);
        int i;
        for (i = 0; i < digesta.length; i++) {
            appendHexByte(sb, digesta[i]);
        }
        return sb.toString();
    }

    private void appendHexByte(StringBuffer buf, byte b) {
        // b >> 4 sign-extends negative bytes, and the 0xf mask keeps only the nibble: -16 (0xf0)
        // gives 15, then 0, so the output is "f0".
        buf.append("0123456789abcdef".charAt(0xf & (b >> 4)));
        buf.append("0123456789abcdef".charAt(0xf & b));
    }

    public String md5(String ss) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset, and a null ss throws
            // NullPointerException.
            messageDigest.update(ss.getBytes(), 0, ss.getBytes().length);
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
