/*
 * Checks that the null quorum authenticators let a connection go on without exchanging anything:
 * the server reads none of the buffered bytes, and neither side closes the socket.
 */
package com.huawei.zookeeper.server.quorum.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class NullQuorumAuthTest {
    @Test
    void connectionGoesOnUnauthenticated() throws Exception {
        try (Socket sock = new Socket()) {
            // Three buffered bytes, so available() shows whether the server consumed any.
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
            QuorumAuthServer server = new NullQuorumAuthServer();
            server.authenticate(sock, din);
            QuorumAuthLearner learner = new NullQuorumAuthLearner();
            learner.authenticate(sock, "peer");
            assertEquals(3, din.available());
            assertFalse(sock.isClosed());
        }
    }
}
