/*
 * Pairs a ZnodePath with two int flags for the delete workers, where 1 means set and any other
 * value means unset; isEverLoaded reads the first flag and toBeDeleted reads isNewAdded.
 */
package com.huawei.zookeeper.redundancy.core;

//  znode entry handled by the delete workers during recovery
public class DelZnodePath {
    private ZnodePath znodePath;
    private int isEverLoaded;
    private int isNewAdded;

    /**
     * Leaves isNewAdded at 0, so toBeDeleted is false.
     */
    public DelZnodePath(ZnodePath znodePath, int isEverLoaded) {
        this(znodePath, isEverLoaded, 0);
    }

    public DelZnodePath(ZnodePath znodePath, int isEverLoaded, int isNewAdded) {
        this.znodePath = znodePath;
        this.isEverLoaded = isEverLoaded;
        this.isNewAdded = isNewAdded;
    }

    public ZnodePath getZnodePath() {
        return znodePath;
    }

    public boolean isEverLoaded() {
        return isEverLoaded == 1;
    }

    public boolean toBeDeleted() {
        return isNewAdded == 1;
    }
}
