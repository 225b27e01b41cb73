/*
 * Checks that getDefaultRealm returns default_realm from the krb5.conf named by
 * java.security.krb5.conf, here a temporary file declaring TEST.REALM.
 */
package com.huawei.zookeeper.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosUtilTest {
    @Test
    void defaultRealmComesFromTheKerberosConfiguration(@TempDir Path dir) throws Exception {
        Path krb5Conf = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = TEST.REALM\n");
        // Set before the call, so the Kerberos configuration is taken from this temporary file.
        System.setProperty("java.security.krb5.conf", krb5Conf.toString());
        assertEquals("TEST.REALM", KerberosUtil.getDefaultRealm());
    }
}
