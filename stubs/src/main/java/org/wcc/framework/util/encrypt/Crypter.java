package org.wcc.framework.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the AES_CBC crypter of the outside security library, which no registry serves.
 * It decrypts AES/CBC/PKCS5Padding with javax.crypto. The encrypted text is the hex of a 16-byte
 * IV followed by the cipher text; the key, in hex, is read from the system property
 * crypter.aes.key when decrypting. No key ships with the project.
 */
public class Crypter {
    public static final String KEY_PROPERTY = "crypter.aes.key";

    private static final int IV_LENGTH = 16;

    public String decrypt(String encryptText) {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new IllegalStateException("No AES key: set the system property " + KEY_PROPERTY);
        }
        try {
            byte[] bytes = HexFormat.of().parseHex(encryptText.trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key.trim()), "AES"),
                    new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Failed to decrypt the text", e);
        }
    }
}
