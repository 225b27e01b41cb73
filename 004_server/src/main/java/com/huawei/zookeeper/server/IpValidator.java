package com.huawei.zookeeper.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Holds the valid IPv4 and IPv6 addresses of a comma separated list and matches addresses
 * against them. Entries that are not address literals are left out; no name is looked up.
 */
public class IpValidator {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4 = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET);

    // Text before the first ':' is hex digits only, so InetAddress parses it as an IPv6 literal.
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F]*:[0-9a-fA-F:.]*");

    private final List<InetAddress> allowedAddresses = new ArrayList<InetAddress>();

    public IpValidator(String ipList, Logger log) {
        for (String entry : ipList.split(",")) {
            String ip = entry.trim();
            InetAddress address = toAddress(ip);
            if (address != null) {
                allowedAddresses.add(address);
            } else if (log != null) {
                log.warn("Ignoring invalid IP '{}' in the allowed IP list", ip);
            }
        }
    }

    public boolean isEmpty() {
        return allowedAddresses.isEmpty();
    }

    public boolean machIP(String ip) {
        InetAddress address = toAddress(ip);
        return address != null && allowedAddresses.contains(address);
    }

    private static InetAddress toAddress(String ip) {
        if (!IPV4.matcher(ip).matches() && !IPV6.matcher(ip).matches()) {
            return null;
        }
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
