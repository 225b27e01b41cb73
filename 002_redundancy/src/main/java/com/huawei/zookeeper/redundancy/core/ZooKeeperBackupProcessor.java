/*
 * Worker that uses its own ZooKeeper session to back up one znode into its local directory and
 * report that znode's children as the next work items. On any exception it instead reports the
 * same item with the retry count raised by one and success false. The caller that drains the
 * reports decides whether to requeue the item or give up.
 */
package com.huawei.zookeeper.redundancy.core;

import com.huawei.zookeeper.redundancy.RedundancyConstant;

import org.apache.hadoop.tools.util.WorkReport;
import org.apache.hadoop.tools.util.WorkRequest;
import org.apache.hadoop.tools.util.WorkRequestProcessor;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperBackupProcessor implements
        WorkRequestProcessor<ZnodePath, ZnodePath[]> {

    private static final Logger LOG = LoggerFactory
            .getLogger(ZooKeeperBackupProcessor.class);

    private ZooKeeper zooKeeper;

    public ZooKeeperBackupProcessor(ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
    }

    public WorkReport<ZnodePath[]> processItem(WorkRequest<ZnodePath> workRequest) {
        ZnodePath parent = workRequest.getItem();
        int retry = workRequest.getRetry();
        LOG.debug("Backup processItem: " + parent.getZnodePath() + " , " + parent.getLocalZnodePath() + " , " + retry);

        WorkReport<ZnodePath[]> result = null;
        try {
            // Backoff doubles with each retry before the work runs: retry 1 sleeps SLEEP_TIME
            // times 2, retry 2 times 4, retry 3 times 8.
            if (retry > 0) {
                int sleepSeconds = 2;
                for (int i = 1; i < retry; i++) {
                    sleepSeconds *= 2;
                }

                try {
                    Thread.sleep(RedundancyConstant.SLEEP_TIME * sleepSeconds);
                } catch (InterruptedException ie) {
                    // An interrupted sleep is only logged, and the item is processed at once.
                    LOG.debug("Interrupted while sleeping in exponential backoff.");
                }
            }

            CommonUtils.writetoLocal(zooKeeper, parent.getZnodePath(), parent.getLocalZnodePath());
            result = new WorkReport<ZnodePath[]>(CommonUtils.getZKChildren(parent, zooKeeper), retry, true);
        } catch (Exception e) {
            LOG.error("Exception in get children for {}. Will send for retry.", parent.getZnodePath(), e);

            //  enqueue the same parent for retry
            ZnodePath[] parentList = new ZnodePath[1];
            parentList[0] = parent;
            result = new WorkReport<ZnodePath[]>(parentList, retry + 1, false, e);
        }
        return result;
    }
}
