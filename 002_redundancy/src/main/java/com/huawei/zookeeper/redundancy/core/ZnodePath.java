/*
 * Value pairing a znode path on the server with the local directory path that stores that znode.
 */
package com.huawei.zookeeper.redundancy.core;

import java.util.Objects;

//  use it when need to store both original path on remoting server and path in local server
public class ZnodePath {
    private String znodePath;
    private String localZnodePath;

    public ZnodePath(String znodePath, String localZnodePath) {
        this.znodePath = znodePath;
        this.localZnodePath = localZnodePath;
    }

    public String getZnodePath() {
        return znodePath;
    }

    public String getLocalZnodePath() {
        return localZnodePath;
    }

    /**
     * Equality and hashCode use only the znode path, so two entries for the same znode with
     * different local directories compare equal and collide in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ZnodePath) {
            ZnodePath targetZnode = (ZnodePath) obj;
            return znodePath.equals(targetZnode.znodePath);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(znodePath);
    }
}
