/*
 * Exercises BackupRecoveryCore and its helpers against an in-process ZooKeeper server on a
 * loopback ephemeral port. startZooKeeper runs once before all tests. It installs a login
 * configuration with no sections, starts the server with its data in the temporary folder, makes
 * that folder the plug-in's configuration root and writes a zoo.cfg holding the bound client port.
 * Every test shares that one server, so znodes made by one test stay for the others; each test
 * works under its own paths.
 */
package com.huawei.zookeeper.redundancy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;
import com.huawei.zookeeper.redundancy.core.CommonUtils;
import com.huawei.zookeeper.redundancy.core.DelZnodePath;
import com.huawei.zookeeper.redundancy.core.ZnodePath;
import com.huawei.zookeeper.redundancy.core.ZooKeeperRecoveryProcessor;
import com.huawei.zookeeper.redundancy.core.ZookeeperDeleteProcessor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.hadoop.tools.util.WorkRequest;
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
    /**
     * An anonymous subclass is enough because the tests only need the inherited exportConfigs,
     * which copies files from <root>/<serviceName>/.
     */
    private static final AbstractBackupRecoveryPlugin PLUGIN = new AbstractBackupRecoveryPlugin() {
    };

    /**
     * Holds no port; writeZooCfg records the server's real port as clientPort in zoo.cfg.
     */
    private static final List<String> ZK_HOSTS = Collections.singletonList("127.0.0.1");

    /**
     * A non-open ACL, so the recovery test can check that ACLs come back as well as data.
     */
    private static final List<ACL> IP_ACL = Collections.singletonList(new ACL(ZooDefs.Perms.ALL, new Id("ip", "127.0.0.1")));

    /**
     * A login configuration without sections, so that the ZooKeeper clients do not try SASL.
     */
    private static final Configuration NO_LOGIN = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // Returning null for every name means no section exists, the Client section included.
            return null;
        }
    };

    @TempDir
    static Path dir;

    private static ServerCnxnFactory factory;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        // Installed before any client is created, so every later client finds no login section.
        Configuration.setConfiguration(NO_LOGIN);
        // Port 0 lets the system pick a free port; the second argument, 0, is the per-host
        // connection limit, which ZooKeeper treats as unlimited.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One folder serves as both snapshot and log directory; 2000 is the tick time in
        // milliseconds.
        factory.startup(new ZooKeeperServer(dir.resolve("data").toFile(), dir.resolve("data").toFile(), 2000));
        // The plug-in reads <root>/ZooKeeper/ for the ZooKeeper service, so the temporary folder
        // becomes that root.
        System.setProperty(AbstractBackupRecoveryPlugin.CONFIG_ROOT, dir.toString());
        // Must come after startup, because the clientPort written is the port the factory actually
        // bound.
        writeZooCfg("");
    }

    @AfterAll
    static void stopZooKeeper() {
        factory.shutdown();
    }

    private static void writeZooCfg(String settings) throws Exception {
        // createDirectories tolerates an existing folder, so repeated calls just overwrite
        // zoo.cfg.
        Path confDir = Files.createDirectories(dir.resolve("ZooKeeper"));
        // Each call replaces the whole file, so settings from an earlier call are lost unless
        // passed again.
        Files.writeString(confDir.resolve("zoo.cfg"), "clientPort=" + factory.getLocalPort() + "\n" + settings);
    }

    private static ZooKeeper connect() {
        // The second argument is a timeout in milliseconds; aClientThatCannotConnectIsClosed shows
        // the helper returns null when no server answers.
        return BackupRecoveryUtils.createZooKeeper("127.0.0.1:" + factory.getLocalPort(), 30000);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void recoveryRestoresWhatTheBackupSaved() throws Exception {
        ZooKeeper zk = connect();
        zk.create("/app", bytes("root"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/conf", bytes("v1"), IP_ACL, CreateMode.PERSISTENT);
        zk.create("/app/conf/child", bytes("c"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/old", bytes("o"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

        BackupRecoveryCore core = new BackupRecoveryCore();
        Path backupDir = dir.resolve("backup");
        // Backs up the /app subtree into backupDir; the result is the archive name, a 14-digit
        // yyyyMMddHHmmss stamp followed by .tar.gz.
        OperateResult backup = core.startBackupZnodes(Collections.singletonList("/app"), backupDir.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.SUCCESS, backup.getErrorCode());
        assertTrue(backup.getResult().matches("\\d{14}\\.tar\\.gz"));
        assertTrue(Files.isRegularFile(backupDir.resolve(backup.getResult())));
        // The staging folder, named like the archive without .tar.gz, must be gone after a
        // successful backup.
        assertFalse(Files.exists(backupDir.resolve(backup.getResult().replace(".tar.gz", ""))));

        // Changes made after the backup: data edited, a node deleted and a new subtree added, each
        // of which recovery must undo.
        zk.setData("/app/conf", bytes("v2"), -1);
        zk.delete("/app/old", -1);
        zk.create("/app/new", bytes("n"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/app/new/deep", bytes("d"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

        // Recovery is given only the archive path.
        OperateResult recovery = core.startRecoveryZnodes(backupDir.resolve(backup.getResult()).toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.SUCCESS, recovery.getErrorCode());
        assertArrayEquals(bytes("v1"), zk.getData("/app/conf", false, null));
        // The ACL is compared too, so recovery must restore ACLs and not only data.
        assertEquals(IP_ACL, zk.getACL("/app/conf", null));
        assertArrayEquals(bytes("c"), zk.getData("/app/conf/child", false, null));
        assertArrayEquals(bytes("o"), zk.getData("/app/old", false, null));
        // The node created after the backup is gone, so recovery replaces the subtree instead of
        // merging into it.
        assertNull(zk.exists("/app/new", false));
        zk.close();
    }

    @Test
    void wrongParametersFailWithTheirDetail() {
        BackupRecoveryCore core = new BackupRecoveryCore();
        // An empty znode list and a null backup path each fail with their own fixed detail
        // message.
        OperateResult noZnodes = core.startBackupZnodes(Collections.emptyList(), dir.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, noZnodes.getErrorCode());
        assertEquals("Parameter is wrong: backup dataList is error.", noZnodes.getDetailInfo());
        OperateResult noPath = core.startBackupZnodes(Collections.singletonList("/app"), null, ZK_HOSTS, PLUGIN);
        assertEquals("Parameter is wrong: BackupPath is error", noPath.getDetailInfo());
        // A path that does not name a .tar.gz archive, here one that does not even exist, is
        // refused with this message.
        OperateResult notAnArchive = core.startRecoveryZnodes(dir.resolve("backup.zip").toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, notAnArchive.getErrorCode());
        assertEquals("Invaild recovery file.", notAnArchive.getDetailInfo());
    }

    @Test
    void kerberosLoginOnlyWhenSaslIsForced() throws Exception {
        // The finally block restores the plain zoo.cfg and the empty login configuration, because
        // every other test shares both.
        try {
            // getZKConf reloads zoo.cfg through the plug-in before loginKrb decides. Without
            // force.authentication.sasl, the installed login configuration stays the same object.
            BackupRecoveryUtils.getZKConf(PLUGIN);
            BackupRecoveryUtils.loginKrb();
            assertSame(NO_LOGIN, Configuration.getConfiguration());

            // With SASL forced, loginKrb installs a Client section that uses superUser as
            // principal and the keytab in the ZooKeeper configuration folder.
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

    @Test
    void failedArchivingOrExtractionKeepsWhatItHad() throws Exception {
        ZooKeeper zk = connect();
        zk.create("/kept", bytes("k"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.close();
        // Archive names only change once a second, so folders are made for the next 60 seconds;
        // whatever name the backup picks is then already taken by a folder.
        Path backupDir = Files.createDirectories(dir.resolve("blocked"));
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 60; i++) {
            // a folder where the archive should go makes tar fail
            Files.createDirectories(backupDir.resolve(stamp.format(new Date(now + i * 1000L)) + ".tar.gz"));
        }
        BackupRecoveryCore core = new BackupRecoveryCore();
        OperateResult backup = core.startBackupZnodes(Collections.singletonList("/kept"), backupDir.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, backup.getErrorCode());
        try (Stream<Path> files = Files.list(backupDir)) {
            // Exactly one staging folder must remain, holding the exported znode's .zk-metafile,
            // so a failed tar leaves the exported data in place.
            assertEquals(1, files.filter(f -> Files.isRegularFile(f.resolve("kept/.zk-metafile"))).count());
        }

        // The name looks like an archive but the content is not one. Extraction fails, and the
        // input file must still exist afterwards.
        Path broken = Files.write(dir.resolve("20200101000000.tar.gz"), bytes("not an archive"));
        OperateResult recovery = core.startRecoveryZnodes(broken.toString(), ZK_HOSTS, PLUGIN);
        assertEquals(OperateResult.ResultCode.FAILURE, recovery.getErrorCode());
        assertTrue(Files.isRegularFile(broken));
    }

    @Test
    void childrenOfTheRootAreFullPathsWithoutTheBlacklist() throws Exception {
        ZooKeeper zk = connect();
        zk.create("/hadoop-ha", bytes("h"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/listed", bytes("l"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        // Children of / come back as full paths such as /listed, with /hadoop-ha and ZooKeeper's
        // own /zookeeper filtered out.
        List<String> children = Arrays.stream(CommonUtils.getZKChildren(new ZnodePath("/", dir.toString()), zk))
                .map(ZnodePath::getZnodePath).collect(Collectors.toList());
        zk.close();
        assertTrue(children.contains("/listed"));
        assertFalse(children.contains("/hadoop-ha"));
        assertFalse(children.contains("/zookeeper"));
    }

    @Test
    void aPlainFileInTheBackupHoldsNoZnodes() throws Exception {
        ZooKeeper zk = connect();
        zk.create("/plain", bytes("p"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        // The backup location for /plain is a regular file, not a folder, so there are no child
        // entries below it to recover or delete.
        ZnodePath plain = new ZnodePath("/plain", Files.write(dir.resolve("plain"), bytes("p")).toString());
        assertTrue(new ZooKeeperRecoveryProcessor(zk).processItem(new WorkRequest<>(plain, 0)).getSuccess());
        assertTrue(new ZookeeperDeleteProcessor(zk).processItem(new WorkRequest<>(new DelZnodePath(plain, 0), 0)).getSuccess());
        zk.close();
    }

    @Test
    void aClientThatCannotConnectIsClosed() throws Exception {
        int port;
        // Binding and then closing a server socket yields a loopback port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // With nothing listening, the helper gives up after the 1000 millisecond timeout and
        // returns null.
        assertNull(BackupRecoveryUtils.createZooKeeper("127.0.0.1:" + port, 1000));
        // Any client send thread for that port must end within five seconds, showing that the
        // failed client was closed and not left retrying.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("SendThread(127.0.0.1:" + port + ")")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
