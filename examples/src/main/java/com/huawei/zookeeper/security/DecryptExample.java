package com.huawei.zookeeper.security;

import com.huawei.zookeeper.common.crypto.Crypt;

/**
 * Example that plays the ZooKeeper server's part: it decrypts the configured secret given as its
 * argument through the loaded Crypt implementation and prints the plain text.
 */
public class DecryptExample {
    public static void main(String[] args) {
        Crypt crypt = new Crypter();
        System.out.println(crypt.decrypt(args[0]));
    }
}
