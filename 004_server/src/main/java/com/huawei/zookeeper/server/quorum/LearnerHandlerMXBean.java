package com.huawei.zookeeper.server.quorum;

/**
 * Management interface of a learner handler
 */
public interface LearnerHandlerMXBean {
    /**
     * Terminate the connection of the learner handler
     */
    void terminateConnection();
}
