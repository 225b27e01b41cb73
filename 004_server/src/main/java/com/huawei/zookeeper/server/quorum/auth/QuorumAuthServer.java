package com.huawei.zookeeper.server.quorum.auth;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Interface for orchestrating the authentication process from the QuorumPeer
 * server's point of view, i.e. the accepting side.
 */
public interface QuorumAuthServer {
    /**
     * Carries out server side activities of the specific quorum auth
     * implementation, i.e. during connection initiation.
     *
     * @param sock    Socket
     * @param dataIn  socket input stream needed to receive the auth packet
     * @throws IOException    if quorum authentication packet write/read is not
     *                        successful.
     */
    void authenticate(final Socket sock, final DataInputStream dataIn) throws IOException;
}
