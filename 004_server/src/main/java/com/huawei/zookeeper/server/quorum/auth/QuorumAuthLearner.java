package com.huawei.zookeeper.server.quorum.auth;

import java.io.IOException;
import java.net.Socket;

/**
 * Interface for orchestrating the authentication process from the learner's
 * (follower/observer) point of view, i.e. the connecting side.
 */
public interface QuorumAuthLearner {
    /**
     * Carries out client side activities of the specific quorum authentication
     * implementation, i.e. during connection initiation.
     *
     * @param sock    Socket
     * @param hostname The name of the host we have connected to.
     * @throws IOException    if quorum authentication packet write/read is not
     *                        successful.
     */
    void authenticate(final Socket sock, String hostname) throws IOException;
}
