package com.huawei.zookeeper.server.whitelist;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is having logic to check whether the connection white list file is modified or not
 */
class WhiteListFileUpdateChecker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(WhiteListFileUpdateChecker.class);
    private long lastModifiedTime;
    private final CnxnWhiteListService service;

    public WhiteListFileUpdateChecker(CnxnWhiteListService service) {
        this.service = service;
        initLastModifiedTime();
    }

    /**
     * Starting from the current timestamp stops the first run from rereading a file the service
     * has already loaded.
     */
    private void initLastModifiedTime() {
        // when service itself is starting, it will do initialization for white list as well
        // This class is just for checking the modified time and setting the parsed stuff on service object
        if (service.getWhiteListFile().exists()) {
            lastModifiedTime = service.getWhiteListFile().lastModified();
        }
    }

    @Override
    public void run() {
        LOG.debug("Checking white list file update.");
        // A missing file counts as time 0, so deleting the file triggers a refresh. That refresh
        // installs an empty list.
        long modifiedTime = 0;
        File whiteListFile = service.getWhiteListFile();

        if (whiteListFile.exists()) {
            modifiedTime = whiteListFile.lastModified();
        }
        // Any timestamp change triggers a reload, including one that moves backwards.
        if (modifiedTime != lastModifiedTime) {
            // Need to parse
            service.refreshWhiteList();
        }
        lastModifiedTime = modifiedTime;
    }
}
