/*
 * Encrypts a string with AES in CBC mode after turning it into lowercase hex text and padding that
 * text with '\0' to a whole number of 16-byte blocks.
 */
package com.dralavia.periodcalendar.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * 明文先转成16进制并补\0，再用AES/CBC/NoPadding加密，密钥同时用作向量iv
     */
    public static byte[] encrypt(String pKey, String src) {
        // Any failure is printed, and the method then returns null instead of throwing.
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Example: "A" is the byte 0x41, which becomes hex "41"; 14 '\0' are added to reach 16
            // characters, which NoPadding requires, and the ciphertext is 16 bytes.
            String temp = zeroPad(toHex(src.getBytes("UTF-8")));
            byte[] data = temp.getBytes("UTF-8");

            SecretKeySpec key = new SecretKeySpec(pKey.getBytes("UTF-8"), "AES");
            // An AES IV must be 16 bytes, so of the AES key sizes only a 16-byte key gets through
            // init.
            IvParameterSpec iv = new IvParameterSpec(pKey.getBytes("UTF-8")); // 向量iv

            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 填充\0保证字符串为16的倍数
     */
    private static String zeroPad(String temp) {
        // A length already divisible by 16 gives rest 16, so a full block of '\0' is added; a
        // length of 2 gives 14.
        int rest = (16 - temp.length() % 16);
        String newTemp = temp;
        for (int i = 0; i < rest; i++) {
            newTemp += '\0';
        }
        return newTemp;
    }

    public static String toHex(byte[] buf) {
        char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char[] result = new char[2 * buf.length];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            // Masking stops sign extension: byte -1 gives high 15 and low 15, written as "ff".
            int low = buf[i] & 0x0f;
            int high = ((buf[i] & 0xf0) >>> 4);
            result[j++] = DIGITS[high];
            result[j++] = DIGITS[low];
        }
        return new String(result);
    }

}
