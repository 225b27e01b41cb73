package com.huawei.zookeeper.server.quorum;

/**
 * JMX view of quorum settings. initLimit and syncLimit are counted in ticks, not milliseconds, and
 * the setters change them at runtime. After disableDigest, the ensemble no longer compares
 * digests.
 */
public interface QuorumMXBean {
    /**
     * @return name of the quorum server
     */
    String getName();

    /**
     * @return number of peers in the quorum
     */
    int getQuorumSize();

    /**
     * @return number of ticks used to initialize a follower with data
     */
    int getInitLimit();

    /**
     * @return the number of ticks that can pass between sending a request and getting an acknowledgement
     */
    int getSyncLimit();

    /**
     * sets the initLimit
     */
    void setInitLimit(int initLimit);

    /**
     * sets the syncLimit
     */
    void setSyncLimit(int syncLimit);

    /**
     * @return whether Quorum communication uses SSL
     */
    boolean isSslQuorum();
    
    /**
     * @return whether Quorum communications uses port unification
     */
    boolean isPortUnification();
    
    /*
     * @return the value of this property
     */
    long getObserverElectionDelayMS();

    /*
     * @param newVal the new value of this property
     */
    void setObserverElectionDelayMS(long newVal);

    /**
     * @return whether digest is enabled
     */
    boolean getDigestEnabled ();

    /**
     * disable digest, from now on this ensemble doesn't compare digest
     */
    void disableDigest ();    
}
