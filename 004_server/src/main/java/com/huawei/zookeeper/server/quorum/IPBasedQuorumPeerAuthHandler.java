/*
 * Decides whether a server joining the quorum is allowed by its IP, using a list read once from
 * the zookeeper.serverAllowedIPList system property when the handler is built. With the property
 * unset or blank, checks are off and every server is allowed. Otherwise an IpValidator built from
 * the trimmed value decides, and construction fails if that list holds no valid IP. A helper
 * closes a socket and logs close failures only at debug level.
 */
package com.huawei.zookeeper.server.quorum;

import com.huawei.zookeeper.server.IpValidator;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A IP based quorum peer auth handler. This class is responsible for
 * validating the zookeeper.serverAllowedIPList system property configured IPs.
 */
public class IPBasedQuorumPeerAuthHandler {
    /**
     * System property specifying a white list of server IP addresses.
     */
    public static final String ZOOKEEPER_SERVER_IP_LIST = "zookeeper.serverAllowedIPList";

    private static final Logger LOG = LoggerFactory.getLogger(IPBasedQuorumPeerAuthHandler.class);

    /**
     * Null unless a non-blank list was configured; isAllowedServer reads it only when authEnabled
     * is true.
     */
    private IpValidator ipValidator = null;

    private boolean authEnabled;

    public IPBasedQuorumPeerAuthHandler() {
        initServerAllowedIPs();
    }

    private void initServerAllowedIPs() {
        String allowedIPs = getServerAllowedIPs();
        if (allowedIPs != null) {
            ipValidator = new IpValidator(allowedIPs, LOG);
            if (ipValidator.isEmpty()) {
                String msg = "serverAllowedIPList contains only invalid IPs";
                LOG.error(msg);
                // Throwing stops construction rather than leaving checks off, which would admit
                // every server.
                throw new IllegalArgumentException(msg);
            }
            authEnabled = true;
        }
    }

    private String getServerAllowedIPs() {
        String serverAllowedIPs = System.getProperty(ZOOKEEPER_SERVER_IP_LIST);
        // A value of whitespace alone counts as unset.
        if (serverAllowedIPs == null || serverAllowedIPs.trim().length() == 0) {
            LOG.warn("Configured serverAllowedIPList is null or empty. "
                    + "IP validation for the new server joining the quorum will not be done.");
            return null;
        }
        return serverAllowedIPs.trim();
    }

    boolean isAuthEnabled() {
        return authEnabled;
    }

    boolean isAllowedServer(String serverIP) {
        if (!authEnabled) {
            return true;
        }
        return ipValidator.machIP(serverIP);
    }

    void closeSocket(Socket sock) {
        if (sock == null) {
            return;
        }

        try {
            sock.close();
        } catch (IOException ie) {
            LOG.debug("Exception while closing socket", ie);
        }
    }
}
