/*
 * Static helpers that copy znodes between a ZooKeeper ensemble and a local directory tree, with
 * one directory per znode holding a meta file of that znode's data and ACLs. Backup calls
 * writetoLocal and then getZKChildren for each node, walking the server tree. Recovery calls
 * writeZnodeFromLocal and then getSubListFiles, walking the local tree. Each ZooKeeper call sits
 * in a loop bounded by CONNECT_RETRY_TIMES that sleeps SLEEP_TIME between tries, and the layout
 * written by writeZnodeToLocal must match what writeZnodeFromLocal reads back.
 */
package com.huawei.zookeeper.redundancy.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.zookeeper.redundancy.RedundancyConstant;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Fixed name of the per-directory meta file; isMetaFile and getSubListFiles rely on it to tell
     * a znode's own data apart from its child directories.
     */
    private static final String META_FILE_NAME = ".zk-metafile";
    /**
     * Default data for a restored znode whose meta file records a zero length.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    /**
     * True only for a regular file with exactly the meta file name, so a child directory that
     * shares the name is still treated as a znode.
     */
    public static boolean isMetaFile(File f) {
        return f.isFile() && META_FILE_NAME.equals(f.getName());
    }

    /**
     * Maps each local directory entry to a child znode by appending its name to both paths, so
     * "/a" with "/bak/a" and entry "b" gives "/a/b" and "/bak/a/b"; the meta file itself is
     * skipped.
     */
    public static ZnodePath[] getSubListFiles(String strZnodePath, String strLocalZnodePath) {
        File localPath = new File(strLocalZnodePath);
        File[] subZnodesFile = localPath.listFiles();
        //  a plain file or a missing directory holds no sub znodes
        if (subZnodesFile == null) {
            return new ZnodePath[0];
        }

        List<ZnodePath> znodePaths = new ArrayList<ZnodePath>();
        for (File file : subZnodesFile) {
            if (isMetaFile(file)) {
                continue;
            }

            //  get last element of path
            String fileName = file.getName();
            ZnodePath tmpZnodePath = new ZnodePath(strZnodePath + "/" + fileName, strLocalZnodePath + "/" + fileName);
            znodePaths.add(tmpZnodePath);
        }
        return znodePaths.toArray(new ZnodePath[znodePaths.size()]);
    }

    /**
     * Lists the server-side children of parent without a watch and pairs each with a path under
     * the parent's local directory, dropping blacklisted full paths; ZooKeeper errors propagate to
     * the caller.
     */
    public static ZnodePath[] getZKChildren(
            final ZnodePath parent,
            ZooKeeper zooKeeper)
            throws Exception {
        if (null == zooKeeper) {
            throw new Exception("Zookeeper is null.");
        }

        String znodePath = parent.getZnodePath();
        String znodeLocalPath = parent.getLocalZnodePath();

        List<String> znodes = zooKeeper.getChildren(znodePath, null);
        List<ZnodePath> znodePaths = new ArrayList<ZnodePath>();
        for (String znode : znodes) {
            //  the blacklist holds full paths; children of the root are "/" + name
            String childPath = ("/".equals(znodePath) ? "" : znodePath) + "/" + znode;
            // For example, child "zookeeper" under "/" becomes "/zookeeper", and child "b" under
            // "/a" becomes "/a/b", before the blacklist lookup.
            if (RedundancyConstant.ZK_BLACKLIST.contains(childPath.trim())) {
                continue;
            }

            znodePaths.add(new ZnodePath(childPath, znodeLocalPath + "/" + znode));
        }

        return znodePaths.toArray(new ZnodePath[znodePaths.size()]);
    }

    /**
     * Writes one znode's meta file under outputPath, creating the directory first. A blacklisted
     * znode, or one that no longer exists, returns without writing and without error, and an
     * ephemeral znode (non-zero owner session) gets no directory at all. Session expiry and
     * connection loss sleep before the next try, other exceptions are logged and also retried, and
     * an exception is thrown once every try has failed.
     */
    public static void writetoLocal(ZooKeeper zk, String znode, String outputPath) throws Exception {
        LOG.debug("writetoLocal: znode path {}, output path {}", znode, outputPath);

        int retryNum = RedundancyConstant.CONNECT_RETRY_TIMES;
        boolean retryFlag = true;
        // The post-decrement in the condition gives exactly CONNECT_RETRY_TIMES tries: with 3, the
        // body runs while retryNum is 2, 1 and 0.
        while(0 < retryNum-- && retryFlag){
            try {
                if (RedundancyConstant.ZK_BLACKLIST.contains(znode.trim())) {
                    return;
                }

                Stat stat = zk.exists(znode, false);
                if (stat == null) {
                    return;
                }

                if (stat.getEphemeralOwner() == 0) {
                    File f = new File(outputPath);
                    // mkdirs does not fail on an existing directory, so a rerun over the same
                    // backup path reuses it.
                    f.mkdirs();
                    writeZnodeToLocal(zk, outputPath + "/" + META_FILE_NAME, znode);
                }
                // Reached only when nothing was thrown; it ends the loop and skips the final
                // failure exception.
                retryFlag = false;
            } catch (KeeperException.SessionExpiredException se) {
                //  ZooKeeper backoff for next run
                try {
                    Thread.sleep(RedundancyConstant.SLEEP_TIME);
                } catch (InterruptedException ie) {
                    LOG.debug("Interrupted while sleeping in SessionExpiredException.");
                }
            } catch (KeeperException.ConnectionLossException ce) {
                try {
                    Thread.sleep(RedundancyConstant.SLEEP_TIME);
                } catch (InterruptedException ie) {
                    LOG.debug("Interrupted while sleeping in ConnectionLossException.");
                }
            } catch (Exception e) {
                LOG.error("Error backup znode {} to local path {}. ", znode, outputPath, e);
            }
        }
        if (retryFlag) {
            throw new Exception("Fail to backup znode " + znode + " to local path " + outputPath);
        }
    }

    //  write znodeMeta to metaFile
    private static void writeZnodeToLocal(ZooKeeper zk, String metaFile, String znode) throws Exception {

        // Each try reopens metaFile, which truncates it, so a retry starts from an empty file
        // rather than appending after a partial record. Only KeeperException is retried; I/O and
        // other errors propagate at once.
        boolean retryFlag = true;
        int retryNum = RedundancyConstant.CONNECT_RETRY_TIMES;

        DataOutputStream metaFileOut = null;

        //  if interrupted during the writing, retry from the begining
        while (0 < retryNum-- && retryFlag) {
            try {
                metaFileOut = new DataOutputStream(new FileOutputStream(metaFile));
                byte[] data = zk.getData(znode, false, null);
                List<ACL> acls = zk.getACL(znode, null);

                LOG.debug("writeZnodeToLocal getData {}", data);
                LOG.debug("writeZnodeToLocal getAcl {}", acls);

                // Layout is a big-endian int length, the data bytes, a big-endian int ACL count,
                // then each ACL record; data "abc" with one ACL gives 00 00 00 03, the three
                // bytes, 00 00 00 01, then the record.
                if (data == null || data.length == 0) {
                    //  length of znode data
                    metaFileOut.writeInt(0);
                } else {
                    //  length of content
                    metaFileOut.writeInt(data.length);
                    //  content of znode data
                    metaFileOut.write(data);
                }

                if (acls == null || acls.isEmpty()) {
                    //  count of acl
                    metaFileOut.writeInt(0);
                } else {
                    //  count of acl
                    metaFileOut.writeInt(acls.size());
                    // each acl in its serialized record form
                    for (ACL acl : acls) {
                        acl.write(metaFileOut);
                    }
                }
                retryFlag = false;
            } catch (KeeperException e) {
                //  the meta file is already truncated: give up with the error after the last try
                if (retryNum == 0) {
                    throw e;
                }
                Thread.sleep(RedundancyConstant.SLEEP_TIME);
            } finally {
                // Closing in finally releases the stream on every try, including the one that
                // rethrows.
                IOUtils.closeQuietly(metaFileOut);
            }
        }
    }

    /**
     * Restores one znode from the meta file in filePath, keeping empty data and OPEN_ACL_UNSAFE
     * when the file records zero lengths, then passes the result to createOrSetZnode. A missing
     * meta file returns silently, so the caller still walks that directory's entries as children.
     */
    public static void writeZnodeFromLocal(
            ZooKeeper zooKeeper,
            String znode,
            String filePath)
            throws Exception {

        List<ACL> aclList = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        byte[] data = EMPTY_DATA;

        //  without a meta file there is nothing to restore for this znode
        File metaFile = new File(filePath, META_FILE_NAME);
        if (!metaFile.isFile()) {
            return;
        }

        //  zero lengths keep the default data and acl
        DataInputStream metaFileIn = new DataInputStream(new FileInputStream(metaFile));
        try {
            // The ints are read in the order writeZnodeToLocal wrote them; a file cut short makes
            // readInt throw EOFException, which propagates after the stream is closed.
            int dataLen = metaFileIn.readInt();
            if (dataLen != 0) {
                data = new byte[dataLen];
                metaFileIn.read(data);
            }

            int aclsLen = metaFileIn.readInt();
            if (aclsLen != 0) {
                aclList = new ArrayList<ACL>(aclsLen);
                for (int i = 0; i < aclsLen; i++) {
                    ACL acl = new ACL();
                    // Each readFields consumes one record in the form ACL.write produced, leaving
                    // the stream at the next record.
                    acl.readFields(metaFileIn);
                    aclList.add(acl);
                }
            }
        } finally {
            IOUtils.closeQuietly(metaFileIn);
        }

        LOG.debug("writeZnodeFromLocal: {},{},{}.", data, aclList, znode);
        createOrSetZnode(zooKeeper, data, aclList, znode);
    }

    /**
     * Makes the server znode match data and acls. An existing znode gets setData only when its
     * bytes differ, and setACL when acls is non-empty, both with version -1 so any current version
     * is overwritten. A NoNodeException from getData switches to creating a persistent znode,
     * which needs its parent to exist. Recovery ensures this because children are queued only
     * after their parent is restored. Failed creates and connection errors sleep and loop again,
     * and running out of tries throws.
     */
    private static void createOrSetZnode(ZooKeeper zk, byte[] data, List<ACL> acls, String znode) throws Exception {

        int retryNum = RedundancyConstant.CONNECT_RETRY_TIMES;
        boolean retryFlag = true;

        while (0 < retryNum-- && retryFlag) {
            try {
                byte[] zdata = zk.getData(znode, false, null);
                if (!Arrays.equals(data, zdata)) {
                    zk.setData(znode, data, -1);
                }

                // A null or empty list leaves the server's ACLs as they are.
                if (null != acls && !acls.isEmpty()) {
                    zk.setACL(znode, acls, -1);
                }
                retryFlag = false;
            } catch (KeeperException.SessionExpiredException se) {
                //  ZooKeeper backoff for next run
                LOG.error("SessionExpiredException happend when set znode " + znode + ", retry " + (RedundancyConstant.CONNECT_RETRY_TIMES - retryNum));
                Thread.sleep(RedundancyConstant.SLEEP_TIME);
            } catch (KeeperException.ConnectionLossException ce) {
                LOG.error("ConnectionLossException happend when set znode " + znode + ", retry " + (RedundancyConstant.CONNECT_RETRY_TIMES - retryNum));
                Thread.sleep(RedundancyConstant.SLEEP_TIME);
            } catch (KeeperException.NoNodeException e) {
                // A successful create ends the loop; if it fails, the next try starts again with
                // getData, which finds the node if another session created it meanwhile.
                try {
                    if (null != acls && !acls.isEmpty()){
                        zk.create(znode, data, acls, CreateMode.PERSISTENT);
                    } else {
                        zk.create(znode, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    }
                    retryFlag = false;
                } catch (Exception e2) {
                    LOG.error("Create failed, znode is {}, retry {}, error: {}.", znode, RedundancyConstant.CONNECT_RETRY_TIMES - retryNum, e2.getMessage());
                    Thread.sleep(RedundancyConstant.SLEEP_TIME);
                }
               
            } catch (KeeperException.NodeExistsException e) {
                LOG.error("NodeExistsException happend when set znode {}, retry {}.", znode, (RedundancyConstant.CONNECT_RETRY_TIMES - retryNum));
            }
        }
        if (retryFlag) {
            throw new Exception("Fail to set znode " + znode + " after " + RedundancyConstant.CONNECT_RETRY_TIMES + " retries.");
        }
    }

    /**
     * Deletes znode at any version, sleeping and retrying on KeeperException. Returns true when no
     * try succeeded and false on success. A znode that is already gone (NoNodeException) or still
     * has children (NotEmptyException) therefore ends as true once every try is spent.
     */
    public static boolean deleteZnode(ZooKeeper zk, String znode) {

        int retryNum = RedundancyConstant.CONNECT_RETRY_TIMES;
        boolean retryFlag = true;

        while(0 < retryNum-- && retryFlag){
            try {
                zk.delete(znode, -1);
                retryFlag = false;
            } catch (KeeperException e) {
                try {
                    //  wait to retry
                    Thread.sleep(RedundancyConstant.SLEEP_TIME);
                } catch (InterruptedException ie) {
                    LOG.debug("Interrupted while sleeping in KeeperException.");
                }
            } catch (IllegalArgumentException e) {
                // thrown when the znode path is invalid
                LOG.error("Error delete znode {} due to an invalid znode path", znode);
            } catch (Exception e) {
                LOG.error("Error delete znode {}", znode);
            }
        }

        return retryFlag;
    }
}
