/*
 * Tests that IPBasedQuorumPeerAuthHandler reads its allowed server list from a system property
 * when it is constructed. An unset or blank list allows every address, and listed literals match
 * by address. Entries that are not literals are dropped, and a list with no valid entry throws.
 */
package com.huawei.zookeeper.server.quorum;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IPBasedQuorumPeerAuthHandlerTest {
    @AfterEach
    void clearProperty() {
        // Cleared after each test, because a leftover value would be picked up by the next handler
        // built.
        System.clearProperty(IPBasedQuorumPeerAuthHandler.ZOOKEEPER_SERVER_IP_LIST);
    }

    private static IPBasedQuorumPeerAuthHandler handler(String allowedIPs) {
        System.setProperty(IPBasedQuorumPeerAuthHandler.ZOOKEEPER_SERVER_IP_LIST, allowedIPs);
        return new IPBasedQuorumPeerAuthHandler();
    }

    @Test
    void unsetOrBlankListAllowsEveryServer() {
        assertTrue(new IPBasedQuorumPeerAuthHandler().isAllowedServer("10.0.0.1"));
        assertTrue(handler("  ").isAllowedServer("10.0.0.1"));
    }

    @Test
    void onlyListedAddressesAreAllowed() {
        IPBasedQuorumPeerAuthHandler handler = handler("127.0.0.1 , ::1");
        assertTrue(handler.isAllowedServer("127.0.0.1"));
        // The expanded form matches ::1 because addresses are compared after parsing, not as text.
        assertTrue(handler.isAllowedServer("0:0:0:0:0:0:0:1"));
        assertFalse(handler.isAllowedServer("127.0.0.2"));
        assertFalse(handler.isAllowedServer("localhost"));
    }

    @Test
    void invalidEntriesAreLeftOutAndAListOfOnlyThoseIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> handler("localhost,256.1.1.1,1.2.3"));
        IPBasedQuorumPeerAuthHandler handler = handler("server-a,10.0.0.1");
        assertTrue(handler.isAllowedServer("10.0.0.1"));
        assertFalse(handler.isAllowedServer("server-a"));
    }
}
