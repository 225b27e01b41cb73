/*
 * Tests Crypter's decryption. With a hex AES key in the system property crypter.aes.key, the input
 * is the hex IV followed by the hex AES/CBC/PKCS5Padding ciphertext. Null, empty or blank input
 * throws IllegalArgumentException.
 */
package com.huawei.zookeeper.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class CrypterTest {
    @Test
    void decryptsAesCbcText() throws Exception {
        String key = "00112233445566778899aabbccddeeff";
        // Sixteen bytes, the AES block size, so the IV fills the first 32 hex characters of the
        // text passed to decrypt.
        byte[] iv = HexFormat.of().parseHex("0f0e0d0c0b0a09080706050403020100");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("zk-secret".getBytes(StandardCharsets.UTF_8));
        // Set before decrypt is called, since that is the property the test relies on to carry the
        // key.
        System.setProperty("crypter.aes.key", key);
        assertEquals("zk-secret", new Crypter().decrypt(HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(encrypted)));
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = {"", "  "})
    void nullEmptyOrBlankTextIsRefused(String text) {
        assertThrows(IllegalArgumentException.class, () -> new Crypter().decrypt(text));
    }
}
