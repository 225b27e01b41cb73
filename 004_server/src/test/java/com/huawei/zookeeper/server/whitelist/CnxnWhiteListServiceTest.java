/*
 * Tests CnxnWhiteListService, which loads a connection white list from the file named by a system
 * property. It answers whether an address and port, a socket or a Netty channel may connect.
 * Entries are IPv4 addresses, host names or bracketed IPv6 addresses, each optionally followed by
 * a port or a start:end range; blank, malformed or unresolvable lines are skipped.
 * WhiteListFileUpdateChecker reloads the file when its modified time changes, and
 * CnxnWhiteListUtil refuses bad port ranges.
 */
package com.huawei.zookeeper.server.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CnxnWhiteListServiceTest {
    @TempDir
    Path dir;

    @AfterEach
    void clearProperty() {
        // Cleared after each test so that a later service does not load this test's file.
        System.clearProperty(CnxnWhiteListService.ZOOKEEPER_CNXN_WHITELIST_FILE_PATH);
    }

    private CnxnWhiteListService service(String... lines) throws Exception {
        Path file = Files.write(dir.resolve("whitelist"), Arrays.asList(lines));
        System.setProperty(CnxnWhiteListService.ZOOKEEPER_CNXN_WHITELIST_FILE_PATH, file.toString());
        return new CnxnWhiteListService();
    }

    private static Channel channel(SocketAddress remoteAddress) {
        // Overriding remoteAddress0 lets a test choose the peer address the service sees, null
        // included.
        return new EmbeddedChannel() {
            @Override
            protected SocketAddress remoteAddress0() {
                return remoteAddress;
            }
        };
    }

    @Test
    void loadsEveryEntryFormAndSkipsBadLines() throws Exception {
        // Seven of the twelve lines load. The blank line, port 80 (below 1024, like the refused
        // 1023), the unresolvable host and the two malformed IPv6 forms are skipped.
        CnxnWhiteListService service = service("10.0.0.1", "localhost", "10.0.0.2:2000", "10.0.0.3:3000:4000",
                "", "[::2]", "[::3]:5000", "[::4]:6000:7000", "10.0.0.9:80", "no-such-host.invalid", "[::5", "[::6]x");
        assertEquals(7, service.getCnxnWhiteList().getWhiteListEntries().size());
        // An entry without a port admits any port, here 1.
        assertTrue(service.isWhiteListAddress("10.0.0.1", 1));
        assertTrue(service.isWhiteListAddress("127.0.0.1", 1));
        assertTrue(service.isWhiteListAddress("10.0.0.2", 2000));
        // A single port admits only that port; a range admits both ends, e.g. 3000 and 4000 but
        // not 4001.
        assertFalse(service.isWhiteListAddress("10.0.0.2", 2001));
        assertTrue(service.isWhiteListAddress("10.0.0.3", 3000));
        assertTrue(service.isWhiteListAddress("10.0.0.3", 4000));
        assertFalse(service.isWhiteListAddress("10.0.0.3", 4001));
        // IPv6 entries are compared as addresses, so the expanded form of ::2 matches.
        assertTrue(service.isWhiteListAddress("0:0:0:0:0:0:0:2", 1));
        assertTrue(service.isWhiteListAddress("0:0:0:0:0:0:0:3", 5000));
        assertFalse(service.isWhiteListAddress("0:0:0:0:0:0:0:3", 5001));
        assertTrue(service.isWhiteListAddress("0:0:0:0:0:0:0:4", 6500));
        assertFalse(service.isWhiteListAddress("10.0.0.9", 80));
        // A null address is refused instead of throwing.
        assertFalse(service.isWhiteListAddress(null, 1));
    }

    @Test
    void answersSocketsAndChannels() throws Exception {
        CnxnWhiteListService service = service("127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            // The accepted socket's peer is the loopback client, 127.0.0.1.
            assertTrue(service.isWhiteListAddress(accepted));
        }
        assertTrue(service.isWhiteListAddress(channel(new InetSocketAddress("127.0.0.1", 3000))));
        assertFalse(service.isWhiteListAddress(channel(new InetSocketAddress("10.0.0.1", 3000))));
        // A channel with no remote address is refused.
        assertFalse(service.isWhiteListAddress(channel(null)));
    }

    @Test
    void serviceWithoutAFileAdmitsNothing() {
        // Without the property no file is loaded, and an empty white list admits nothing.
        assertFalse(new CnxnWhiteListService().isWhiteListAddress("127.0.0.1", 3000));
    }

    @Test
    void checkerReloadsTheFileWhenItsModifiedTimeChanges() throws Exception {
        CnxnWhiteListService service = service("10.0.0.1");
        WhiteListFileUpdateChecker checker = new WhiteListFileUpdateChecker(service);
        File file = service.getWhiteListFile();
        // The file is rewritten but its old modified time is put back, so the first run must keep
        // the old list; only a changed time triggers a reload.
        long modifiedTime = file.lastModified();
        Files.write(file.toPath(), List.of("10.0.0.2"));
        file.setLastModified(modifiedTime);
        checker.run();
        assertTrue(service.isWhiteListAddress("10.0.0.1", 1));
        // Moving the time forward makes the next run replace the whole list, dropping 10.0.0.1.
        file.setLastModified(modifiedTime + 10000);
        checker.run();
        assertFalse(service.isWhiteListAddress("10.0.0.1", 1));
        assertTrue(service.isWhiteListAddress("10.0.0.2", 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "1023", "65536", "3000:2000", "x", "2000:y", "1:2:3", ":"})
    void badPortRangesAreRefused(String portRange) {
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange(portRange));
    }
}
