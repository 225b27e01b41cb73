package com.huawei.zookeeper.server.watch;

import java.util.Set;

/**
 * This interface is implemented by whoever wants to be notified of a set of watchers that are idle.
 */
public interface IDeadWatcherListener {
    /**
     * Receives the ids of watchers found idle, delivered as one set per call.
     */
    void processDeadWatchers(Set<Integer> deadWatchers);
}
