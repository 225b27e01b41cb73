/*
 * Finds the default Kerberos realm as the realm filled into a principal named without one.
 */
package com.huawei.zookeeper.server.util;

import javax.security.auth.kerberos.KerberosPrincipal;

public class KerberosUtil {
    public static String getDefaultRealm() throws IllegalArgumentException  {
        return new KerberosPrincipal("tmp", KerberosPrincipal.KRB_NT_PRINCIPAL).getRealm();
    }

}
