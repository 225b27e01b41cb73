/*
 * Adapts the framework crypter fetched by the AES_CBC name to the Crypt interface, rejecting blank
 * input first.
 */
package com.huawei.zookeeper.security;

import com.huawei.zookeeper.common.crypto.Crypt;

import org.wcc.framework.util.encrypt.CrypterFactory;

/**
 * 解密处理
 *
 */

public class Crypter implements Crypt {
    /**
     * Created once per instance and shared by every decrypt call.
     */
    private org.wcc.framework.util.encrypt.Crypter crypter =
        CrypterFactory.getCrypter("AES_CBC");

    /**
     * 使用AES_CBC解密字符串，字符串为空时抛出异常
     *
     * @param encryptText 待解密字符串
     * @return 解密后的字符串
     */
    public String decrypt(String encryptText) {
        // Whitespace-only text is rejected too, since trim empties it.
        if (null == encryptText || encryptText.trim().length() == 0) {
            throw new IllegalArgumentException("The specified string to be decrypted is null or empty");
        }
        return crypter.decrypt(encryptText);
    }
}
