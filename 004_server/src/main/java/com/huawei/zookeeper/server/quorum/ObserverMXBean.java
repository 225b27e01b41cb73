package com.huawei.zookeeper.server.quorum;

import org.apache.zookeeper.server.ZooKeeperServerMXBean;

/**
 * An observers monitoring bean allowing access to relavant stats
 */
public interface ObserverMXBean extends ZooKeeperServerMXBean{
    /**
     * @return the quorum address of the observer.
     */
    String getQuorumAddress();

    /**
     * @return the sessions validated but not yet
     * confirmed by the learner master
     */
    int getPendingRevalidationCount();

    /**
     * @return the ip address of the master the observer is connected to.
     */
    String getLearnerMaster();

    /**
     * Asks the observer to switch to a different master
     */
    void setLearnerMaster(String masterId);
}
