package com.huawei.zookeeper.common.crypto;

/**
 * Decrypts the secrets configured for the ZooKeeper server, which loads an implementation and
 * calls it.
 */
public interface Crypt {
    /**
     * @param encryptText the encrypted text
     * @return the plain text
     */
    String decrypt(String encryptText);
}
