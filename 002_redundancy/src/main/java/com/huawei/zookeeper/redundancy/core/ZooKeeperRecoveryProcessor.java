/*
 * Worker that uses its own ZooKeeper session to restore one znode from its local directory, then
 * reports that directory's entries as the child znodes to restore next. Restoring before listing
 * means a child is queued only after its parent exists on the server, which creating a persistent
 * child requires. On any exception the same item comes back with the retry count raised by one and
 * success false.
 */
package com.huawei.zookeeper.redundancy.core;

import com.huawei.zookeeper.redundancy.RedundancyConstant;

import org.apache.hadoop.tools.util.WorkReport;
import org.apache.hadoop.tools.util.WorkRequest;
import org.apache.hadoop.tools.util.WorkRequestProcessor;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperRecoveryProcessor implements
        WorkRequestProcessor<ZnodePath, ZnodePath[]> {

    private static final Logger LOG = LoggerFactory
            .getLogger(ZooKeeperRecoveryProcessor.class);

    private ZooKeeper zooKeeper;

    public ZooKeeperRecoveryProcessor(ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
    }

    public WorkReport<ZnodePath[]> processItem(WorkRequest<ZnodePath> workRequest) {

        ZnodePath znodePath = workRequest.getItem();
        int retry = workRequest.getRetry();
        String strZnodePath = znodePath.getZnodePath();
        String strLocalZnodePath = znodePath.getLocalZnodePath();
        LOG.debug("Recovery processItem: {}, {}", strZnodePath, strLocalZnodePath);

        WorkReport<ZnodePath[]> result = null;
        try {
            // Same backoff as backup: retry 1 sleeps SLEEP_TIME times 2, and each further retry
            // doubles it, so retry 3 waits SLEEP_TIME times 8.
            if (retry > 0) {
                int sleepSeconds = 2;
                for (int i = 1; i < retry; i++) {
                    sleepSeconds *= 2;
                }

                try {
                    Thread.sleep(RedundancyConstant.SLEEP_TIME * sleepSeconds);
                } catch (InterruptedException ie) {
                    LOG.debug("Interrupted while sleeping in exponential backoff.");
                }
            }

            CommonUtils.writeZnodeFromLocal(zooKeeper, strZnodePath, strLocalZnodePath);
            ZnodePath[] znodePaths = CommonUtils.getSubListFiles(strZnodePath, strLocalZnodePath);
            result = new WorkReport<ZnodePath[]>(znodePaths, retry, true);
        } catch (Exception e) {
            LOG.error("Exception in preserving {} to znode {}. Will send for retry.", strLocalZnodePath, strZnodePath, e);

            //  enqueue the same parent for retry
            ZnodePath[] tmp = new ZnodePath[1];
            tmp[0] = znodePath;
            result = new WorkReport<ZnodePath[]>(tmp, retry + 1, false, e);
        }
        return result;
    }
}
