/*
 * Parses port range text into PortRange and reads a Netty channel's socket addresses as
 * InetSocketAddress. A range is one port, or two ports separated by a colon, each from 1024 to
 * 65535 and with the start not above the end. Any other text raises IllegalArgumentException,
 * which the white list service uses to skip the line.
 */
package com.huawei.zookeeper.server.whitelist;

import com.huawei.zookeeper.common.whitelist.PortRange;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class CnxnWhiteListUtil {
    
    public static PortRange getPortRange(String portRange) {
        if (0 == portRange.length()) {
            throw new IllegalArgumentException("Empty port range");
        }

        String[] ports = portRange.split(":");
        // "2000" gives the range 2000 to 2000 and "2000:3000" checks both bounds. "1:2:3" has
        // three parts and is rejected, while "2000:" splits to one part because split drops
        // trailing empty strings.
        if (ports.length < 1 || ports.length > 2) {
            throw new IllegalArgumentException("Invalid port range format:" + portRange);
        }
        int startPort = validatePort(ports[0]);
        int endPort = startPort;

        if (2 == ports.length) {
            endPort = validatePort(ports[1]);
        }

        // "3000:2000" fails here after both ports pass their range check.
        if (startPort > endPort) {
            throw new IllegalArgumentException("start port " + startPort + " is greater than end port " + endPort);
        }

        return new PortRange(startPort, endPort);
    }

    private static int validatePort(String port) {
        int portInt;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("port can not be parsed to int:" + port);
        }
        if (portInt < 1024 || portInt > 65535) {
            // only ports from 1024 to 65535 are accepted
            throw new IllegalArgumentException("port out of range:" + portInt);
        }
        return portInt;
    }
    
    public static InetSocketAddress getLocalAddress(Channel channel) {
        return (InetSocketAddress) channel.localAddress();
    }

    public static InetSocketAddress getRemoteAddress(Channel channel) {
        return (InetSocketAddress) channel.remoteAddress();
    }

}
