package com.huawei.zookeeper.server.whitelist;

import com.huawei.zookeeper.common.whitelist.PortRange;

/**
 * One whitelisted address, held as the text form of an IP, with an optional port range.
 */
public class CnxnWhiteListEntry {
    private final String ip;
    private PortRange portRange;

    public CnxnWhiteListEntry(String ip) {
        this.ip = ip;
    }

    public CnxnWhiteListEntry(String ip, PortRange portRange) {
        this(ip);
        this.portRange = portRange;
    }

    /**
     * The IP is compared as an exact string, so clientIP must use the same text form that
     * getHostAddress produced when the entry was built. A null clientIP never matches. A null
     * portRange accepts every port.
     */
    public boolean match(String clientIP, int clientPort) {
        // Convert to IP address is done, hence will be having this value everytime
        // If this value updates, then we will be having reference to another CnxnWhiteListEntry,
        // and we will have the requirement of parsing again,
        // Avoid the parsing cost

        if (null == clientIP) {
            return false;
        }
        // logic for IP
        if (!ip.equals(clientIP)) {
            return false;
        }
        // Match IP address, now logic for port should come
        // If there is no port configured for current entry,
        // Will allow to have ip validation and will allow all ports
        if (null == portRange) {
            return true;
        }

        return this.portRange.isInTheRange(clientPort);
    }

    public String getHost() {
        return ip;
    }

    public PortRange getPortRange() {
        return portRange;
    }
}
