/*
 * Learner-side quorum authentication whose authenticate returns at once, doing nothing.
 */
package com.huawei.zookeeper.server.quorum.auth;

import java.net.Socket;

public class NullQuorumAuthLearner implements QuorumAuthLearner {

    @Override
    public void authenticate(Socket sock, String hostname) {
    }

}
