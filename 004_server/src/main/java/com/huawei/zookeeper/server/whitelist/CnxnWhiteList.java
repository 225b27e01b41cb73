package com.huawei.zookeeper.server.whitelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection white list, this will be used to store the already parsed connection address,
 * whereas the corresponding {@link CnxnWhiteListEntry} will be having the raw information about ip and port,
 * List of {@link CnxnWhiteListEntry} will be used frequently when checking each connection request.
 * The list reference is volatile and is replaced as a whole on refresh.
 */
public class CnxnWhiteList {
    /**
     * Volatile so that a list installed by a refresh becomes visible to checking threads. A
     * running check keeps iterating the list it started with.
     */
    private volatile List<CnxnWhiteListEntry> whiteListEntries = new ArrayList<CnxnWhiteListEntry>();

    public void setWhiteListEntries(List<CnxnWhiteListEntry> whiteListEntries) {
        this.whiteListEntries = whiteListEntries;
    }

    public List<CnxnWhiteListEntry> getWhiteListEntries() {
        return whiteListEntries;
    }

    /**
     * Adds to the current list in place rather than replacing it, so the list last passed to
     * setWhiteListEntries must accept additions.
     */
    public void addWhiteListEntries(CnxnWhiteListEntry whiteListEntry) {
        this.whiteListEntries.add(whiteListEntry);
    }

    /**
     * Returns false when no entry matches, which includes the empty list.
     */
    public boolean isWhiteListAddress(String clientIP, int clientPort) {
        for (CnxnWhiteListEntry entry : whiteListEntries) {
            if (entry.match(clientIP, clientPort)) {
                return true;
            }
        }
        return false;
    }

}
