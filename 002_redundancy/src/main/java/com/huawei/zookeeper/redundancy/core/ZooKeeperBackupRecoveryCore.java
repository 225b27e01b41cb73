/*
 * Drives parallel backup and recovery of a ZooKeeper tree through ProducerConsumer work pools.
 * Backup gives each worker its own session and seeds the pool with the source znodes. It then
 * loops, taking reports and queueing each returned child until no work remains, so the tree is
 * walked without recursion. Recovery walks the local backup tree the same way and seeds a second
 * pool of delete workers with the same top-level entries. It drains the delete pool only after the
 * restore pool is empty, and every session is closed in a finally block whatever the outcome.
 */
package com.huawei.zookeeper.redundancy.core;

import com.huawei.zookeeper.redundancy.BackupRecoveryUtils;
import com.huawei.zookeeper.redundancy.RedundancyConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.tools.util.ProducerConsumer;
import org.apache.hadoop.tools.util.WorkReport;
import org.apache.hadoop.tools.util.WorkRequest;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperBackupRecoveryCore {
    private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperBackupRecoveryCore.class);

    public static void backup(List<String> sourceDirs,
                              String backupPath,
                              String zkServers) throws Exception {

        List<ZooKeeper> zooKeepers = new ArrayList<ZooKeeper>(RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS);
        ZooKeeper zooKeeper = null;
        ProducerConsumer<ZnodePath, ZnodePath[]> workers = new ProducerConsumer<ZnodePath, ZnodePath[]>(RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS);

        // One session per worker, so no two workers share a ZooKeeper handle; the list keeps them
        // for closing.
        for (int i = 0; i < RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS; i++) {
            zooKeeper = BackupRecoveryUtils.createZooKeeper(zkServers, RedundancyConstant.ZK_SESSION_TIMEOUT_MS);
            zooKeepers.add(zooKeeper);
            workers.addWorker(new ZooKeeperBackupProcessor(zooKeeper));
        }

        for (String sourceDir : sourceDirs) {
            // The local directory is the backup path concatenated with the source znode:
            // backupPath "/bak" and sourceDir "/a" give "/bak/a".
            String localPath = backupPath + sourceDir;
            ZnodePath znodePath = new ZnodePath(sourceDir, localPath);
            workers.put(new WorkRequest<>(znodePath, 0));
        }

        // handle the response
        try {
            processRespFromBackupWorker(workers);
        } finally {
            workers.shutdown();
            for (ZooKeeper zk : zooKeepers) {
                BackupRecoveryUtils.closeZooKeeper(zk);
            }

            BackupRecoveryUtils.closeZooKeeper(zooKeeper);
        }
    }

    /**
     * Counts one success per child queued and one failure per item that ran out of retries. A
     * failed report carries the single failed parent with its retry already raised, and it is
     * requeued while below FILESTATUS_BACKUP_RECOVERY_MAX_RETRY_TIMES. Any failure is raised as an
     * exception once the pool is empty.
     */
    private static void processRespFromBackupWorker(ProducerConsumer<ZnodePath, ZnodePath[]> workers) throws Exception {

        long successItems = 0;
        long failItems = 0;

        // hasWork stays true until every put has been matched by a take, so the children of a
        // report are put before the next check; otherwise the loop could stop early.
        while (workers.hasWork()) {
            try {

                // retrieve ZKChildren
                WorkReport<ZnodePath[]> workResult = workers.take();
                ZnodePath[] childZnodes = workResult.getItem();
                int retry = workResult.getRetry();

                //  if child are empty, nothing should be work on
                if (childZnodes.length == 0) {
                    continue;
                }

                // put retrieved child to ProcessorQueue
                for (ZnodePath child : childZnodes) {
                    // A failed report holds only the parent, so the break ends handling after that
                    // single item.
                    if (!workResult.getSuccess()) {
                        if (retry < RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_RETRY_TIMES) {
                            workers.put(new WorkRequest<>(child, retry));
                        } else {
                            LOG.error("Giving up on {} after {} retries.", child.getZnodePath(), retry);
                            failItems++;
                        }
                        break;
                    }

                    successItems++;
                    // Children inherit the parent's retry count, so when a parent needed one
                    // retry, each child starts at 1 and sleeps before its first try.
                    workers.put(new WorkRequest<>(child, retry));
                }
            } catch (InterruptedException e) {
                // An interrupted take is only logged, and the loop tries again while work remains.
                LOG.error("Could not get item from childQueue. Retrying...");
            }
        }

        LOG.info("Save status on " + successItems + " dir entries on source");

        if (failItems > 0) {
            throw new Exception("Fail to save status on " + failItems + " dir entries on source");
        }
    }

    /**
     * Opens 80 sessions. The first FILESTATUS_BACKUP_RECOVERY_MAX_THREADS feed restore workers and
     * the rest feed delete workers; with a limit of 40, indices 0 to 39 restore and 40 to 79
     * delete. Restore reports are fully drained before delete reports, so delete follow-up
     * requests are queued only after restoring ends.
     */
    public static void recovery(String srcPath,
                                String zkServers) throws Exception {

        List<ZooKeeper> zooKeepers = new ArrayList<ZooKeeper>(80);
        ZooKeeper zooKeeper = null;

        ProducerConsumer<ZnodePath, ZnodePath[]> workers = new ProducerConsumer<ZnodePath, ZnodePath[]>(RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS);
        ProducerConsumer<DelZnodePath, DelZnodePath[]> delWorkers = new ProducerConsumer<DelZnodePath, DelZnodePath[]>(RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS);

        for (int i = 0; i < 80; i++) {
            zooKeeper = BackupRecoveryUtils.createZooKeeper(zkServers, RedundancyConstant.ZK_SESSION_TIMEOUT_MS);
            zooKeepers.add(zooKeeper);

            if (i < RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_THREADS) {
                workers.addWorker(new ZooKeeperRecoveryProcessor(zooKeeper));
            } else {
                delWorkers.addWorker(new ZookeeperDeleteProcessor(zooKeeper));
            }
        }

        try {
            // queue the top-level backup directories for both recovery and delete workers
            putRequestToWorker(workers, delWorkers, srcPath);

            processRespFromRecoveryWorker(workers);
            processDeleteNewAddedZnodes(delWorkers);
        } finally {
            workers.shutdown();
            delWorkers.shutdown();
            for (ZooKeeper zk : zooKeepers) {
                BackupRecoveryUtils.closeZooKeeper(zk);
            }

            BackupRecoveryUtils.closeZooKeeper(zooKeeper);
        }
    }

    /**
     * Seeds both pools with one entry per subdirectory of recoveryPath, using the directory name
     * as a top-level znode, so "/bak/a" becomes "/a". Plain files at that level are ignored, and
     * delete entries start with both flags 0 and retry 0. A path that is not a directory throws
     * before anything is queued.
     */
    private static void putRequestToWorker(ProducerConsumer<ZnodePath, ZnodePath[]> workers,
                                           ProducerConsumer<DelZnodePath, DelZnodePath[]> delWorkers,
                                           String recoveryPath) throws Exception {

        File file = new File(recoveryPath);
        if (!file.isDirectory()) {
            throw new Exception("Recovery path " + recoveryPath + " is not a directory.");
        }

        try {
            File[] srcFileStatus = file.listFiles();

            for (File srcRelPath : srcFileStatus) {
                if (srcRelPath.isDirectory()) {
                    workers.put(new WorkRequest<>(new ZnodePath("/" + srcRelPath.getName(), srcRelPath.getPath()), 0));
                    delWorkers.put(new WorkRequest<>(new DelZnodePath(new ZnodePath("/" + srcRelPath.getName(), srcRelPath.getPath()), 0), 0));
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to recovery data.", e);
            throw e;
        }
    }

    /**
     * Follows the same draining scheme as backup. A successful report queues every local child
     * with the parent's retry count. A failed report requeues the parent until the retry limit,
     * after which it counts as a failure, and an exception is raised once the pool is empty.
     */
    private static void processRespFromRecoveryWorker(ProducerConsumer<ZnodePath, ZnodePath[]> workers) throws Exception {

        long successItems = 0;
        long notFoundItem = 0;
        long failItems = 0;

        while (workers.hasWork()) {
            try {
                // retrieve local child entries
                WorkReport<ZnodePath[]> workResult = workers.take();
                ZnodePath[] childZnodes = workResult.getItem();
                int retry = workResult.getRetry();

                //  if child are empty, nothing should be work on
                if (childZnodes.length == 0) {
                    continue;
                }

                // put retrieved child to ProcessorQueue
                for (ZnodePath child : childZnodes) {
                    if (!workResult.getSuccess()) {
                        if (retry < RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_RETRY_TIMES) {
                            workers.put(new WorkRequest<>(child, retry));
                        } else {
                            LOG.error("Giving up on " + child.getZnodePath() + " after " + retry + " retries.");
                            failItems++;
                        }
                        break;
                    }

                    successItems++;
                    workers.put(new WorkRequest<>(child, retry));
                }
            } catch (InterruptedException ie) {
                LOG.error("Could not get item from childQueue. Retrying...");
            }
        }

        LOG.info("Preserved status on " + successItems + " dir entries on target");
        if (notFoundItem > 0) {
            LOG.warn("Skip to preserved status on " + notFoundItem + " not found dir entries on target");
        }

        if (failItems > 0) {
            throw new Exception("Fail to preserved status on " + failItems + "  dir entries on target");
        }
    }

    /**
     * Drains delete reports, queueing every returned entry again through the single-argument
     * WorkRequest, while successItems counts only entries whose toBeDeleted flag is set. Failed
     * reports follow the same retry-limit rule as the other pools.
     */
    private static void processDeleteNewAddedZnodes(ProducerConsumer<DelZnodePath, DelZnodePath[]> delWorkers) throws Exception {

        long successItems = 0;
        long failItems = 0;

        while (delWorkers.hasWork()) {
            try {
                // retrieve child entries
                WorkReport<DelZnodePath[]> workReport = delWorkers.take();
                DelZnodePath[] delChildrenZnodes = workReport.getItem();
                int retry = workReport.getRetry();

                //  if child are empty, nothing should be work on
                if (delChildrenZnodes.length == 0) {
                    continue;
                }

                for (DelZnodePath delChildZnode : delChildrenZnodes) {
                    if (!workReport.getSuccess()) {
                        if (retry < RedundancyConstant.FILESTATUS_BACKUP_RECOVERY_MAX_RETRY_TIMES) {
                            delWorkers.put(new WorkRequest<>(delChildZnode, retry));
                        } else {
                            LOG.error("Giving up on " + delChildZnode.getZnodePath() + " after " + retry + " retries.");
                            failItems++;
                        }
                        break;
                    }

                    if (delChildZnode.toBeDeleted()) {
                        successItems++;
                    }
                    delWorkers.put(new WorkRequest<>(delChildZnode));
                }
            } catch (InterruptedException e) {
                LOG.error("Could not get item from childQueue. Retrying...");
            }
        }

        LOG.info("Preserved status on " + successItems + " dir entries on target");
        if (failItems > 0) {
            throw new Exception("Fail to preserved status on " + failItems + "  dir entries on target");
        }
    }
}
