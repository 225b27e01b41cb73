/*
 * Static helpers that the backup and recovery flow calls: they wrap outcomes in an OperateResult,
 * prepare a local directory and hand it to ZooKeeperBackupRecoveryCore.backup, check a source path
 * before ZooKeeperBackupRecoveryCore.recovery, export and load zoo.cfg, set up the JAAS login and
 * open or close ZooKeeper clients. The static zkConf is state they share: getZKConf replaces it,
 * while loginKrb and createZooKeeper only read it. Until getZKConf has run, those two see an empty
 * Properties, so SASL and SSL both stay off.
 */
package com.huawei.zookeeper.redundancy;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.zookeeper.redundancy.core.ZooKeeperBackupRecoveryCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.security.authentication.util.ZKSignerSecretProvider;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupRecoveryUtils {

    private static final Logger LOG = LoggerFactory.getLogger(BackupRecoveryUtils.class);

    // zk conf file objects
    private static Properties zkConf = new Properties();

    /**
     * Sets all three fields on a new object; a null result or detailInfo is passed through as is,
     * which most failure paths here do.
     */
    public static OperateResult generateOperateResult(OperateResult.ResultCode resultCode, String result, String detailInfo) {
        OperateResult operateResult = new OperateResult();
        operateResult.setErrorCode(resultCode);
        operateResult.setResult(result);
        operateResult.setDetailInfo(detailInfo);
        return operateResult;
    }

    /**
     * A missing outputdir is created with its parents, while an existing one is emptied rather
     * than reused, so files left by an earlier run do not end up in the new backup. Any exception
     * thrown by the backup becomes a bare FAILURE, and only the log keeps its cause.
     */
    public static OperateResult backUpToLocal(List<String> dataList, String zkAddressList, String outputdir) {
        LOG.info("Back up to local path {} .", outputdir);
        File file = new File(outputdir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LOG.error("Failed to create local tmp backup dir {}.", outputdir);
                return generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
            }
        }
        else {
            // Removes everything inside the directory but keeps the directory itself; the backup
            // then writes into it.
            if (!FileUtil.fullyDeleteContents(file)) {
                LOG.error("Failed to delete other files in local tmp backup dir {}.", outputdir);
                return generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
            }
        }
        try {
            ZooKeeperBackupRecoveryCore.backup(dataList, outputdir, zkAddressList);
            return generateOperateResult(OperateResult.ResultCode.SUCCESS, null, null);
        }
        catch (Exception e) {
            LOG.error("Failed to backup. ", e);
            return generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
        }
    }

    /**
     * Only existence is checked, so a plain file at srcPath also gets through to
     * ZooKeeperBackupRecoveryCore.recovery.
     */
    public static OperateResult recoveryToZooKeeper(String srcPath, String zkAddressList) {
        File file = new File(srcPath);
        if (!file.exists()) {
            LOG.error("Src dir {} is not exist.", srcPath);
            return generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
        }
        try {
            ZooKeeperBackupRecoveryCore.recovery(srcPath, zkAddressList);
            LOG.info("Successfully recovery znodes. ");
            return generateOperateResult(OperateResult.ResultCode.SUCCESS, null, null);
        }
        catch (Exception e) {
            LOG.error("Failed to recovery znodes.", e);
            return generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
        }
    }

    /**
     * Each call empties ZK_CONF_DIR, has the plugin export the ZooKeeper configs into it, then
     * loads zoo.cfg into the static zkConf and returns it. Errors are logged, never thrown. If
     * setConf fails, zkConf keeps the values from the previous call, or stays empty on a first
     * call. If the open fails, the result is empty. If load fails partway, the result is partly
     * filled.
     */
    public static synchronized Properties getZKConf(AbstractBackupRecoveryPlugin plugin) {
        List<String> confFiles = new ArrayList<>(1);
        confFiles.add(RedundancyConstant.ZK_CONF_FILE_NAME);
        FileInputStream fis = null;
        try {
            setConf(plugin, RedundancyConstant.ZK_CONF_DIR, confFiles, "ZooKeeper");
            String confFile = RedundancyConstant.ZK_CONF_DIR + File.separator + RedundancyConstant.ZK_CONF_FILE_NAME;
            // A fresh object is assigned before the file is opened, so a failed open cannot leave
            // keys from an earlier load behind.
            zkConf = new Properties();
            fis = new FileInputStream(confFile);
            zkConf.load(fis);
        }
        catch (Exception e) {
            LOG.error("Error get zk conf.", e);
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    LOG.error("Error occurred while close fis", e);
                }
            }
        }
        return zkConf;
    }

    /**
     * Blank or missing arguments raise IllegalArgumentException, which getZKConf catches and logs.
     * When confDir is already a directory, its contents are deleted before the export, so files
     * from an earlier export cannot remain beside the new ones.
     */
    private static void setConf(AbstractBackupRecoveryPlugin plugin, String confDir, List<String> confFileNames,
                                String serviceName) throws Exception {
        LOG.info("==setConf== \n {},{},{} .\n", confDir, confFileNames, serviceName);
        if (plugin == null || StringUtils.isBlank(confDir) || null == confFileNames || confFileNames.isEmpty()
                || StringUtils.isBlank(serviceName)) {
            throw new IllegalArgumentException("Set conf parameters is null or empty. ");
        }
        File confDirFile = new File(confDir);
        if (confDirFile.isDirectory()) {
            FileUtil.fullyDeleteContents(confDirFile);
        }

        long t1 = System.currentTimeMillis();
        plugin.exportConfigs(confDir, serviceName);
        long t2 = System.currentTimeMillis();
        LOG.info("exportConfigs: {} ms", (t2 - t1));

        LOG.info("Configuration has changed, refresh the old one.");
    }

    /**
     * SASL stays off while force.authentication.sasl is missing or equals "false" in any case. Any
     * other value, such as "true", installs a process-wide JAAS configuration. Its "Client"
     * section uses the superUser principal and the keytab under ZK_CONF_DIR that
     * BackupRecoveryCore.initialize copies there. That section name is the one the ZooKeeper
     * client looks up.
     */
    public static void loginKrb() {

        String securityAuth = zkConf.getProperty(RedundancyConstant.ZK_SASL, "false");
        if (StringUtils.equalsIgnoreCase(securityAuth, "false")) {
            LOG.warn("Will not attempt to authenticate sasl, {} = {}.", RedundancyConstant.ZK_SASL, securityAuth);
            return;
        }
        LOG.info("Start to login kerberos.");
        // set zk client config
        Configuration loginConf = new ZKSignerSecretProvider.JaasConfiguration("Client",
                zkConf.getProperty(RedundancyConstant.ZK_SUPER),
                RedundancyConstant.ZK_CONF_DIR + "/" + RedundancyConstant.ZK_KEYTAB);
        // set login config
        Configuration.setConfiguration(loginConf);
    }

    /**
     * Returns a client only after SyncConnected arrives within sessionTimeout milliseconds. It
     * returns null on timeout or on any exception, closing the client it built.
     */
    public static ZooKeeper createZooKeeper(final String server, final int sessionTimeout) {
        ZooKeeper zooKeeper = null;
        try {
            final CountDownLatch connectLatch = new CountDownLatch(1);
            // These are JVM-wide system properties and nothing here clears them, so every later
            // client in the process also uses the Netty secure socket. A blank or missing
            // ssl.enabled leaves them as they are.
            String zkSslEnabled = zkConf.getProperty(RedundancyConstant.ZK_SSLENABLED);
            if (StringUtils.isNotBlank(zkSslEnabled) && Boolean.valueOf(zkSslEnabled.trim())) {
                LOG.info("ZooKeeper ssl is enabled, add ssl config.");
                System.setProperty("zookeeper.clientCnxnSocket", "org.apache.zookeeper.ClientCnxnSocketNetty");
                System.setProperty("zookeeper.client.secure", "true");
            }
            zooKeeper = new ZooKeeper(server, sessionTimeout, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    // Only a session state event (type None) that reports SyncConnected releases
                    // the latch; node events and other states are ignored.
                    if (event.getType() == Event.EventType.None && event.getState() == Event.KeeperState.SyncConnected) {
                        // connected successfully
                        connectLatch.countDown();
                    }
                }
            });

            // The wait reuses sessionTimeout as its limit, so with ZK_SESSION_TIMEOUT_MS (300000)
            // it blocks for at most 300000 ms, which is five minutes. A false result means it
            // timed out.
            if (connectLatch.await(sessionTimeout, TimeUnit.MILLISECONDS)) {
                return zooKeeper;
            }
            LOG.error("Failed to wait zooKeeper connect.");
        }
        catch (Exception e) {
            LOG.error("Error in createZooKeeper ", e);
        }
        // Reached on a timeout or an exception. If the constructor itself threw, zooKeeper is
        // still null, and closeZooKeeper returns without doing anything.
        closeZooKeeper(zooKeeper);
        return null;
    }

    /**
     * A null argument is ignored, and an interrupt during close is logged at debug level only.
     */
    public static void closeZooKeeper(ZooKeeper zooKeeper) {
        if (zooKeeper == null) {
            return;
        }
        try {
            zooKeeper.close();
        }
        catch (InterruptedException e) {
            LOG.debug("Error in closeZooKeeper.", e);
        }
    }

    /**
     * An interrupt ends the sleep early and is only logged at debug level; the caller gets no sign
     * that it happened.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            LOG.debug("Error in sleep: ", e);
        }
    }
}
