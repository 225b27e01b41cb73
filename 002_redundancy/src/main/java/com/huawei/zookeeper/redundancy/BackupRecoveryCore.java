package com.huawei.zookeeper.redundancy;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.bigdata.om.controller.api.extern.monitor.ShellUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives znode backup and recovery. initialize sets zkConf and zkAddressList on the instance, so
 * each start call overwrites what an earlier call on the same object left.
 */
public class BackupRecoveryCore {

    private static final Logger LOG = LoggerFactory.getLogger(BackupRecoveryCore.class);

    // compress dir cmd, first para: parent path, other paras: name of the directory to compress and remove
    // once tar succeeded
    private String cmdCompression = "cd %s && tar -czf %s.tar.gz %s && rm -rf %s ";

    // decompress file cmd, first para: parent path, other paras: archive name without the .tar.gz suffix;
    // the archive is removed only once tar extracted it
    private String cmdDecompression = "cd %s && tar -xzf %s.tar.gz && rm -rf %s.tar.gz";

    // copy keytab cmd, first para: remote host, second para: remote file, third para: local dir
    private String cmdGetkeytab = "scp %s:%s %s";

    private Properties zkConf = null;

    private String zkAddressList = null;


    /**
     * Writes the znodes into a timestamped directory under backupPath, then packs it into
     * <stamp>.tar.gz and deletes the directory. Any null argument or an empty dataList fails
     * before initialize runs. A failed tar keeps the directory and returns FAILURE.
     */
    public OperateResult startBackupZnodes(List<String> dataList, String backupPath, List<String> zkIpList,
                                           AbstractBackupRecoveryPlugin plugin) {
        LOG.info("Start to backup znodes : {}, {}", dataList, backupPath);
        if (null == dataList || dataList.isEmpty()) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: backup dataList is error.");
        }
        if (backupPath == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: BackupPath is error");
        }
        if (zkIpList == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: zk address list is null.");
        }
        if (plugin == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: plugin is error");
        }
        OperateResult resultInitialize = initialize(plugin, zkIpList);
        if (resultInitialize.getErrorCode().equals(OperateResult.ResultCode.FAILURE)) {
            return resultInitialize;
        }

        // create backup copy directory
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The stamp has 14 digits at second precision. Two backups in the same second get the same
        // directory, and backUpToLocal empties that directory first.
        String lastDir = dateFormat.format(new Date());
        String localPath = null;
        // Avoids a doubled separator: "/bak/" and "/bak" both lead to "/bak/<stamp>".
        if (backupPath.trim().endsWith("/")) {
            localPath = backupPath + lastDir;
        }
        else {
            localPath = backupPath + File.separator + lastDir;
        }
        // start backup
        OperateResult operateResult = BackupRecoveryUtils.backUpToLocal(dataList, zkAddressList, localPath);
        if (operateResult.getErrorCode().equals(OperateResult.ResultCode.FAILURE)) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Fail to start backup znode to local path: " + localPath);
        }

        // Compression generation compression directory
        String quotedDir = quoteShellArg(lastDir);
        // The cd comes first so the archive holds only the relative <stamp> entry, which is what
        // recovery extracts beside the archive. Only a successful tar lets the rm drop the
        // uncompressed copy, so a copy that is left means the archive failed.
        String cmdStr = String.format(this.cmdCompression, quoteShellArg(backupPath), quotedDir, quotedDir, quotedDir);
        String result = ShellUtil.getResult(cmdStr);
        LOG.info("Get result {} for cmd {}. ", result, cmdStr);
        if (new File(localPath).exists()) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Fail to compress local path: " + localPath);
        }

        // The result is the archive name relative to backupPath, not a full path.
        return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.SUCCESS, lastDir + ".tar.gz", null);
    }

    /**
     * Expects a path to a .tar.gz made by startBackupZnodes. It extracts the archive in its own
     * directory, deletes it, and restores from the directory named by the archive's stem.
     */
    public OperateResult startRecoveryZnodes(String recoveryPath, List<String> zkIpList,
                                             AbstractBackupRecoveryPlugin plugin) {
        LOG.info("Start to recovery znodes. {} .", recoveryPath);
        if (recoveryPath == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: recovery datalist path is error");
        }
        if (zkIpList == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: zk address list is null.");
        }
        if (plugin == null) {
            return BackupRecoveryUtils
                    .generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Parameter is wrong: plugin is error");
        }
        OperateResult resultInitialize = initialize(plugin, zkIpList);
        if (resultInitialize.getErrorCode().equals(OperateResult.ResultCode.FAILURE)) {
            return resultInitialize;
        }

        // For example, "/bak/x.tar.gz" gives parent "/bak" and name "x". A bare file name uses "."
        // as the parent.
        int nameIndex = recoveryPath.lastIndexOf(File.separator);
        String parentPath;
        if (nameIndex < 0) {
            parentPath = ".";
        }
        else {
            parentPath = recoveryPath.substring(0, nameIndex);
        }
        String namePath = recoveryPath.substring(nameIndex + 1);
        // Rejected before any shell command runs, so an unrelated file is never extracted or
        // deleted.
        if (namePath.endsWith(".tar.gz")) {
            int index = namePath.lastIndexOf(".tar.gz");
            namePath = namePath.substring(0, index);
        }
        else {
            return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Invaild recovery file.");
        }

        String quotedName = quoteShellArg(namePath);
        // The archive is removed only once it is extracted, before recoveryToZooKeeper runs, so an
        // archive that is left means the extraction failed.
        String cmdStr = String.format(this.cmdDecompression, quoteShellArg(parentPath), quotedName, quotedName);
        String result = ShellUtil.getResult(cmdStr);
        LOG.info("Get result {} for cmd {}. ", result, cmdStr);
        if (new File(recoveryPath).exists()) {
            return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.FAILURE, null, "Fail to extract recovery file.");
        }

        OperateResult operateResult = null;
        if (parentPath.equals(".")) {
            operateResult = BackupRecoveryUtils.recoveryToZooKeeper(namePath, zkAddressList);
        }
        else {
            operateResult = BackupRecoveryUtils.recoveryToZooKeeper(parentPath + File.separator + namePath, zkAddressList);
        }
        return operateResult;
    }

    /**
     * Order matters. getZKConf empties ZK_CONF_DIR, so the keytab must be copied in after it.
     * zkConf must be loaded before the port lookup and before loginKrb.
     */
    public OperateResult initialize(AbstractBackupRecoveryPlugin plugin, List<String> zkIpList) {
        // get keytab file and have kerberos do login
        zkConf = BackupRecoveryUtils.getZKConf(plugin);
        OperateResult operateResult = getQuorumpeerAddress(zkIpList);
        if (operateResult.getErrorCode().equals(OperateResult.ResultCode.FAILURE)) {
            return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.FAILURE, null, "get zookeeper address wrong.");
        }
        // An empty zkIpList already failed in getQuorumpeerAddress, so nextInt never gets 0 here.
        int random = new Random().nextInt(zkIpList.size());
        // Copies <zookeeper.home>/conf/zookeeper.keytab from one quorum host into ZK_CONF_DIR,
        // where loginKrb points JAAS.
        String cmd = String.format(this.cmdGetkeytab, quoteShellArg(zkIpList.get(random)),
                quoteShellArg(zkConf.getProperty(RedundancyConstant.ZK_HOME) + "/" + "conf" + "/" + RedundancyConstant.ZK_KEYTAB),
                quoteShellArg(RedundancyConstant.ZK_CONF_DIR));
        String res = ShellUtil.getResult(cmd);
        LOG.info("Get keytab result {} for cmd {}. ", res, cmd);

        // login kerberos
        BackupRecoveryUtils.loginKrb();
        return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.SUCCESS, null, "Success initializeBackup.");
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen). For example, a'b becomes 'a'\''b'. A null value becomes 'null'.
     */
    private static String quoteShellArg(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Builds the connect string, e.g. hosts a and b with port 2181 give "a:2181,b:2181".
     */
    private OperateResult getQuorumpeerAddress(List<String> zkIpList) {
        StringBuilder zkStr = new StringBuilder();
        String port = null;
        // A missing ssl.enabled counts as false. Only "true", in any case and after trimming,
        // selects secureClientPort.
        boolean sslEnabled = Boolean.valueOf(zkConf.getProperty(RedundancyConstant.ZK_SSLENABLED,
                "false").trim());
        if (sslEnabled) {
            port = zkConf.getProperty(RedundancyConstant.ZK_SECURECLIENTPORT);
        }
        else {
            port = zkConf.getProperty(RedundancyConstant.ZK_CLIENTPORT);
        }
        for (String ip : zkIpList) {
            zkStr.append(ip).append(":").append(port).append(",");
        }
        // Strips the trailing comma. An empty list or a port missing from zkConf returns FAILURE and
        // leaves zkAddressList as it was.
        if (zkStr.length() > 0 && port != null) {
            zkAddressList = zkStr.substring(0, zkStr.length() - 1);
            return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.SUCCESS, null, null);
        }
        return BackupRecoveryUtils.generateOperateResult(OperateResult.ResultCode.FAILURE, null, null);
    }
}
