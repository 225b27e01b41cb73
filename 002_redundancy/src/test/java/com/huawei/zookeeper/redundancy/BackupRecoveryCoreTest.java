package com.huawei.zookeeper.redundancy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRecoveryCoreTest {
    private static final AbstractBackupRecoveryPlugin PLUGIN = new AbstractBackupRecoveryPlugin() {
    };

    private static final List<String> ZK_HOSTS = Collections.singletonList("127.0.0.1");

    private static final List<ACL> IP_ACL = Collections.singletonList(new ACL(ZooDefs.Perms.ALL, new Id("ip", "127.0.0.1")));

    /**
     * A login configuration without sections, so that the ZooKeeper clients do not try SASL.
     */
    private static final Configuration NO_LOGIN = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return null;
        }
    };

    @TempDir
    static Path dir;

    private static ServerCnxnFactory factory;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        Configuration.setConfiguration(NO_LOGIN);
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        factory.startup(new ZooKeeperServer(dir.resolve("data").toFile(), dir.resolve("data").toFile(), 2000));
        System.setProperty(AbstractBackupRecoveryPlugin.CONFIG_ROOT, dir.toString());
        writeZooCfg("");
    }

    @AfterAll
    static void stopZooKeeper() {
        factory.shutdown();
    }

    private static void writeZooCfg(String settings) throws Exception {
        Path confDir = Files.createDirectories(dir.resolve("ZooKeeper"));
        Files.writeString(confDir.resolve("zoo.cfg"), "clientPort=" + factory.getLocalPort() + "\n" + settings);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void recoveryRestoresWhatTheBackupSaved() throws Exception {
        ZooKeeper zk = BackupRecoveryUtils.createZooKeeper("127.0.0.1:" + factory.getLocalPort(), 30000);
        zk.create("/app", bytes("root"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/conf", bytes("v1"), IP_ACL, CreateMode.PERSISTENT);
        zk.create("/app/conf/child", bytes("c"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/old", bytes("o"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

        BackupRecoveryCore core = new BackupRecoveryCore();
        Path backupDir = dir.resolve("backup");
        OperateResult backup = core.startBackupZnodes(Collections.singletonList("/app"), backupDir.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.getErrorCode());
        assertTrue(backup.getResult().matches("\\d{14}\\.tar\\.gz"));
        assertTrue(Files.isRegularFile(backupDir.resolve(backup.getResult())));
        assertFalse(Files.exists(backupDir.resolve(backup.getResult().replace(".tar.gz", ""))));

        zk.setData("/app/conf", bytes("v2"), -1);
        zk.delete("/app/old", -1);
        zk.create("/app/new", bytes("n"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/new/deep", bytes("d"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

        OperateResult recovery = core.startRecoveryZnodes(backupDir.resolve(backup.getResult()).toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.SUCCESS, recovery.getErrorCode());
        assertArrayEquals(bytes("v1"), zk.getData("/app/conf", false, null));
        assertEquals(IP_ACL, zk.getACL("/app/conf", null));
        assertArrayEquals(bytes("c"), zk.getData("/app/conf/child", false, null));
        assertArrayEquals(bytes("o"), zk.getData("/app/old", false, null));
        assertNull(zk.exists("/app/new", false));
        zk.close();
    }

    @Test
    void wrongParametersFailWithTheirDetail() {
        BackupRecoveryCore core = new BackupRecoveryCore();
        OperateResult noZnodes = core.startBackupZnodes(Collections.emptyList(), dir.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, noZnodes.getErrorCode());
        assertEquals("Parameter is wrong: backup dataList is error.", noZnodes.getDetailInfo());
        OperateResult noPath = core.startBackupZnodes(Collections.singletonList("/app"), null, ZK_HOSTS, PLUGIN);
        assertEquals("Parameter is wrong: BackupPath is error", noPath.getDetailInfo());
        OperateResult notAnArchive = core.startRecoveryZnodes(dir.resolve("backup.zip").toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, notAnArchive.getErrorCode());
        assertEquals("Invaild recovery file.", notAnArchive.getDetailInfo());
    }

    @Test
    void kerberosLoginOnlyWhenSaslIsForced() throws Exception {
        try {
            BackupRecoveryUtils.getZKConf(PLUGIN);
            BackupRecoveryUtils.loginKrb();
            assertSame(NO_LOGIN, Configuration.getConfiguration());

            writeZooCfg("force.authentication.sasl=true\nsuperUser=zkadmin@EXAMPLE.COM\n");
            BackupRecoveryUtils.getZKConf(PLUGIN);
            BackupRecoveryUtils.loginKrb();
            Map<String, ?> options = Configuration.getConfiguration().getAppConfigurationEntry("Client")[0].getOptions();
            assertEquals("zkadmin@EXAMPLE.COM", options.get("principal"));
            assertEquals(RedundancyConstant.ZK_CONF_DIR + "/zookeeper.keytab", options.get("keyTab"));
        } finally {
            writeZooCfg("");
            Configuration.setConfiguration(NO_LOGIN);
        }
    }
}
