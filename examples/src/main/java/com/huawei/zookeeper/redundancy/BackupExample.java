package com.huawei.zookeeper.redundancy;

import com.huawei.bigdata.om.backup.plugin.AbstractBackupRecoveryPlugin;
import com.huawei.bigdata.om.controller.api.common.backup.model.OperateResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Example that plays the backup plug-in's part, handing a plug-in made from the stand-in to
 * BackupRecoveryCore:
 * backup &lt;zk host&gt; &lt;backup folder&gt; &lt;znode&gt;... or recover &lt;zk host&gt; &lt;archive&gt;.
 */
public class BackupExample {
    public static void main(String[] args) {
        AbstractBackupRecoveryPlugin plugin = new AbstractBackupRecoveryPlugin() {
        };
        List<String> zkHosts = Collections.singletonList(args[1]);
        BackupRecoveryCore core = new BackupRecoveryCore();
        OperateResult result;
        if ("backup".equals(args[0])) {
            result = core.startBackupZnodes(Arrays.asList(args).subList(3, args.length), args[2], zkHosts, plugin);
        } else {
            result = core.startRecoveryZnodes(args[2], zkHosts, plugin);
        }
        System.out.println(result.getErrorCode() + " " + result.getResult() + " " + result.getDetailInfo());
        System.exit(result.getErrorCode() == OperateResult.ResultCode.SUCCESS ? 0 : 1);
    }
}
