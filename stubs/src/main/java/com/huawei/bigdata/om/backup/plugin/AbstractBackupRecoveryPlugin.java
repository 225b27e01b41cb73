package com.huawei.bigdata.om.backup.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the base class of the cluster management service's backup plug-ins, which no
 * registry serves. The service keeps each service's configuration files; here they are the files of
 * <root>/<serviceName>/, where root is the system property oms.config.root.
 */
public abstract class AbstractBackupRecoveryPlugin {
    /**
     * System property naming the folder that holds a folder of configuration files per service.
     */
    public static final String CONFIG_ROOT = "oms.config.root";

    /**
     * Copies the configuration files of the service into confDir, creating it when missing.
     */
    public void exportConfigs(String confDir, String serviceName) throws IOException {
        Path serviceDir = new File(System.getProperty(CONFIG_ROOT, ""), serviceName).toPath();
        if (!Files.isDirectory(serviceDir)) {
            throw new IOException("No configuration for service " + serviceName + " in " + serviceDir.toAbsolutePath()
                    + "; set the system property " + CONFIG_ROOT);
        }
        Path target = Files.createDirectories(new File(confDir).toPath());
        try (DirectoryStream<Path> files = Files.newDirectoryStream(serviceDir, Files::isRegularFile)) {
            for (Path file : files) {
                Files.copy(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
