/*
 * Command-line entry point that turns a host name into its textual IP address and tests it against
 * an allowed-list string through IpValidator, ending with exit status 1 on any failure and
 * returning normally when the address matches.
 */
package com.huawei.zookeeper.ipchecker;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.huawei.zookeeper.server.IpValidator;

/**
 * Checks that the given local host name resolves to an address allowed by the
 * server allowed IP list; exits with status 1 otherwise.
 */
public class AllowedIpListConfigChecker {
    public static void main(String[] args) {
        // Exactly two arguments are expected, the host name first and the allowed list second.
        if (args.length != 2) {
            System.out.println("Failed to get local host hostname or " + "serverAllowedIPList. ");
            System.exit(1);
        }

        String localHostName = args[0];
        String serverAllowedIPList = args[1];
        String localIp = "";
        try {
            InetAddress addr = InetAddress.getByName(localHostName);
            localIp = addr.getHostAddress();
        } catch (UnknownHostException e) {
            // An unresolvable host name exits without printing anything.
            System.exit(1);
        }
        IpValidator ipValidator = new IpValidator(serverAllowedIPList, null);
        // The address is trimmed before machIP compares it with the list.
        if (!ipValidator.machIP(localIp.trim())) {
            System.out.println("Server " + localHostName + " is not a valid "
                    + "server, ignoring to open the channel to it ."
                    + "Please add this server in serverAllowedIPList"
                    + " to allow.");
            System.exit(1);
        }
    }
}
