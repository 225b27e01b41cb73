/*
 * Key names read from zoo.cfg, the local config directory and file name, timeouts, retry counts
 * and a list of znode paths, all shared by the backup and recovery code. ZK_CONF_DIR is fixed
 * once, when the class is initialized, from the OMS temp path.
 */
package com.huawei.zookeeper.redundancy;

import com.huawei.bigdata.om.controller.api.common.utils.EnvUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RedundancyConstant {
    public static final String ZK_CONF_DIR_NAME = "zk-conf";

    public static final String ZK_CONF_FILE_NAME = "zoo.cfg";

    public static final String ZK_CLIENTPORT = "clientPort";

    public static final String ZK_SECURECLIENTPORT = "secureClientPort";

    public static final String ZK_SSLENABLED = "ssl.enabled";

    public static final String ZK_SASL = "force.authentication.sasl";

    public static final String ZK_SUPER = "superUser";

    public static final String ZK_KEYTAB = "zookeeper.keytab";

    public static final int FILESTATUS_BACKUP_RECOVERY_MAX_THREADS = 40;

    /**
     * 300000 ms is five minutes; createZooKeeper also uses its timeout argument as the connect
     * wait.
     */
    public static final int ZK_SESSION_TIMEOUT_MS = 300000;

    public static final int CONNECT_RETRY_TIMES = 3;

    public static final int SLEEP_TIME = 1000;

    public static final int FILESTATUS_BACKUP_RECOVERY_MAX_RETRY_TIMES = 3;

    /**
     * getZKConf empties this directory and exports zoo.cfg into it, and BackupRecoveryCore copies
     * the keytab here, where loginKrb expects to find it.
     */
    public static final String ZK_CONF_DIR = EnvUtil.getOmsTempPath() + "/" + ZK_CONF_DIR_NAME;

    public static final String ZK_HOME = "zookeeper.home";

    /**
     * List of zk node paths that cannot be backed up temporarily.
     **/
    public final static List<String> ZK_BLACKLIST = Collections.unmodifiableList(Arrays.asList(
    "/yarn-leader-election",
    "/hadoop-ha",
    "/mr-ha",
    "/rmstore/ZKRMStateRoot/RMDTSecretManagerRoot/RMDTSequentialNumber",
    "/zookeeper"
    ));

}
