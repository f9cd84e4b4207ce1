/*
 * Checks AesCipher from the receiving side. The key is the first 16 characters of Md5Util's hash
 * of "email=" plus the address, and it also serves as the IV. The test decrypts with plain
 * AES/CBC/NoPadding, strips the NUL fill, and turns the resulting hex text back into UTF-8 bytes.
 * It also checks that encrypting twice gives the same bytes.
 */
package com.dralavia.periodcalendar.crypto;

import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The forgotten-password request: the password goes out AES-encrypted under a key from the e-mail's MD5. */
public class RecoveryCipherTest {

    @Test
    public void passwordEncryptedUnderEmailKeyDecryptsBack() throws Exception {
        String key = new Md5Util().md5("email=ann@example.org").substring(0, 16);
        byte[] sent = AesCipher.encrypt(key, "päss1234");
        // With no padding mode, the output must consist of whole 16-byte AES blocks.
        assertEquals(0, sent.length % 16);

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(key.getBytes("UTF-8")));
        // The plaintext is filled out to the block size with NUL characters, which have to be
        // removed before the hex is parsed.
        String hex = new String(cipher.doFinal(sent), "UTF-8").replace("\0", "");
        byte[] plain = new byte[hex.length() / 2];
        for (int i = 0; i < plain.length; i++) {
            // Each pair of hex digits becomes one byte. "ä" takes two bytes in UTF-8, so the
            // password only comes back intact if it is rebuilt byte by byte.
            plain[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals("päss1234", new String(plain, "UTF-8"));
        // The key and IV are fixed, so encrypting the same password again must give identical
        // output.
        assertEquals(AesCipher.toHex(sent), AesCipher.toHex(AesCipher.encrypt(key, "päss1234")));
    }
}
