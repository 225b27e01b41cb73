/*
 * Accepting-side quorum authentication that returns at once, reading nothing from the socket or
 * stream.
 */
package com.huawei.zookeeper.server.quorum.auth;

import java.io.DataInputStream;
import java.net.Socket;

public class NullQuorumAuthServer implements QuorumAuthServer {

    @Override
    public void authenticate(Socket sock, DataInputStream din) {
    }

}
