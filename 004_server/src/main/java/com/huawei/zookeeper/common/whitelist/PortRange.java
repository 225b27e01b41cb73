/*
 * Keeps an inclusive port interval; a range from 2000 to 3000 admits both 2000 and 3000 but not
 * 3001.
 */
package com.huawei.zookeeper.common.whitelist;

/**
 * A range of ports, both ends inclusive.
 */
public class PortRange {
    private final int startPort;
    private final int endPort;

    public PortRange(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
    }

    public boolean isInTheRange(int port) {
        return port >= startPort && port <= endPort;
    }
}
