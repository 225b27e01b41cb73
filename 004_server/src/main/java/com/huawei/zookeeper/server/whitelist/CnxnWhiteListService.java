/*
 * Decides whether a connection's remote IP and port appear in a white list file named by a system
 * property. The constructor reads the path and a refresh interval. With a non-blank path it parses
 * the file once and marks the service enabled. With a positive interval it also starts a daemon
 * thread that runs WhiteListFileUpdateChecker at a fixed delay, and that checker calls
 * refreshWhiteList when the file's modification time changes. Each refresh builds a new entry list
 * and swaps it into the shared CnxnWhiteList, so socket, channel and string lookups see either the
 * old list or the new one. While the service is disabled, every lookup answers false.
 */
package com.huawei.zookeeper.server.whitelist;

import com.huawei.zookeeper.common.whitelist.PortRange;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.common.IOUtils;
import org.apache.zookeeper.common.NetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service will be doing the actual whitelist operation for the input connections.
 */
public class CnxnWhiteListService {
    public static final String ZOOKEEPER_CNXN_WHITELIST_FILE_PATH = "zookeeper.connection.whitelist.file.path";
    public static final String ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL = "zookeeper.connection.whitelist.refresh.interval";
    /**
     * A default of 0 means no periodic refresh, since scheduling needs an interval above zero.
     */
    public static final long ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT = 0;

    private static final Logger LOG = LoggerFactory
            .getLogger(CnxnWhiteListService.class);
    private String whiteListFilePath;
    private File whiteListFile;
    private CnxnWhiteList cnxnWhiteList;
    private ScheduledExecutorService scheduler;
    private boolean isEnabled; // true once a non-empty white list file path is configured

    public CnxnWhiteListService() {
        initCnxnWhiteListService();
    }

    private void initCnxnWhiteListService() {
        // start the service if a file path is configured, and the scheduled task if the refresh interval is positive

        String cnxnWhiteListProp = System.getProperty(ZOOKEEPER_CNXN_WHITELIST_FILE_PATH);
        String msg = "Connection white list file update check service will not start.";

        // The interval is read before the path is checked, so an interval configured without a
        // path can be reported as a warning below.
        long refreshInterval = getRefreshInterval();

        if (null != cnxnWhiteListProp) {
            LOG.info("connection.whitelist.file.path configured value is '{}'.", cnxnWhiteListProp);
            cnxnWhiteListProp = cnxnWhiteListProp.trim();
            // A path of only whitespace trims to empty and leaves the service disabled, with no
            // list and no scheduler.
            if (0 == cnxnWhiteListProp.length()) {
                LOG.info("connection.whitelist.file.path configured value is empty. {}", msg);
                return;
            }
            // The first read happens before scheduling, so the checker built next records the
            // file's current modification time and does not reparse an unchanged file on its first
            // run.
            startService(cnxnWhiteListProp);

            if (refreshInterval > 0) {
                LOG.info("Scheduling the connection white list file update check service.");
                scheduleWhiteListUpdate(refreshInterval);
            } else {
                LOG.info(msg);
            }

        } else if (refreshInterval > 0) {
            // An interval without a path is only warned about; no thread is started.
            LOG.warn("connection.whitelist.file.path is not configured. {}", msg);
        } else {
            LOG.info("connection.whitelist.file.path is not configured. {}", msg);
        }

    }

    private void startService(String whiteListFilePath) {
        this.whiteListFilePath = whiteListFilePath;
        this.whiteListFile = new File(whiteListFilePath);
        this.cnxnWhiteList = new CnxnWhiteList();
        // read whitelist file for the first time
        refreshWhiteList();
        // Set last, after the first refresh has stored the parsed entries.
        isEnabled = true;
    }

    private long getRefreshInterval() {
        String refreshIntervalProp = System.getProperty(ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL);
        if (null != refreshIntervalProp) {
            LOG.info("{} configured value is {}.", "connection.whitelist.refresh.interval", refreshIntervalProp);
            try {
                // Surrounding spaces are allowed, e.g. " 5000 " parses to 5000 ms; a negative
                // value parses but, like 0, schedules nothing.
                return Long.parseLong(refreshIntervalProp.trim());
            } catch (NumberFormatException nfe) {
                // A non-numeric value such as "5s" falls back to the default of 0, so no refresh
                // is scheduled.
                LOG.error("{} configured value '{}' can not be parsed to long, using default value {}.", "connection.whitelist.refresh.interval", refreshIntervalProp,
                        ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT);
            }
        } else {
            LOG.info("connection.whitelist.refresh.interval is not configured.");
        }
        return ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT;
    }

    public boolean isWhiteListAddress(Socket socket) {
        if (isEnabled) {
            // Matches the peer's textual address and its remote port against the current entries.
            return isWhiteListAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
        } else {
            return false;
        }
    }

    public boolean isWhiteListAddress(Channel channel) {
        if (isEnabled) {
            // A null remote address, or one with no InetAddress, is logged and rejected.
            InetSocketAddress remoteAddress = CnxnWhiteListUtil.getRemoteAddress(channel);
            InetAddress address;
            if (remoteAddress != null && (address = remoteAddress.getAddress()) != null) {
                return isWhiteListAddress(address.getHostAddress(), remoteAddress.getPort());
            } else {
                LOG.error("Failed to get the local address");
            }
        }
        return false;
    }

    /*
     * Called on startup and from the scheduled task.
     * The white list is replaced as a whole instead of locking, so checks in progress keep using the old list.
     */
    public void refreshWhiteList() {
        // A missing file yields an empty list, and a read error keeps only the lines read before
        // it; either result replaces the current entries.
        List<String> whiteListConfigs = readWhiteListFile();
        LOG.info("Total number of configured white list entries are {}", whiteListConfigs.size());
        List<CnxnWhiteListEntry> whiteListEntries = new ArrayList<CnxnWhiteListEntry>();
        for (String hostPortRange : whiteListConfigs) {
            try {
                // Each bad line is skipped on its own, so one unresolvable host or bad port range
                // does not drop the other entries.
                whiteListEntries.add(parseWhiteListEntry(hostPortRange));
            } catch (IllegalArgumentException e) {
                // provide all the info
                LOG.warn("Ignored invalid white list entry {}, Error:{}", hostPortRange, e.getMessage());
                // ignore the invalid entry
            }
        }
        LOG.info("Total number of valid white list entries are {}", whiteListEntries.size());
        // Swapping the reference instead of editing in place lets concurrent lookups keep
        // iterating the list they started with.
        cnxnWhiteList.setWhiteListEntries(whiteListEntries);
    }

    private CnxnWhiteListEntry parseWhiteListEntry(String hostPortRange) {
        // The branch is chosen by the size of this array: empty means the IPv4 or host-name form,
        // one element an IPv6 address without a port, and more elements a port part as well.
        String[] ipv6HostPortRange = NetUtils.getIPV6HostAndPort(hostPortRange);

        if (ipv6HostPortRange.length == 0) {
            // ipv4
            // find whether it has ':'
            int indexOfFirstColon = hostPortRange.indexOf(':');
            if (-1 == indexOfFirstColon) {
                // there is no port range
                return new CnxnWhiteListEntry(getIP(hostPortRange));
            } else {
                // will be having port also
                String portRangeString = hostPortRange.substring(indexOfFirstColon + 1);
                PortRange portRange = CnxnWhiteListUtil.getPortRange(portRangeString);
                return new CnxnWhiteListEntry(getIP(hostPortRange.split(":")[0]), portRange);
            }
        } else if (ipv6HostPortRange.length == 1) {
            // ipv6, there is no port
            return new CnxnWhiteListEntry(getIP(ipv6HostPortRange[0]));
        } else {
            // ipv6 with port
            PortRange portRange = CnxnWhiteListUtil.getPortRange(ipv6HostPortRange[1]);
            return new CnxnWhiteListEntry(getIP(ipv6HostPortRange[0]), portRange);
        }
    }

    private String getIP(String host) {
        try {
            // Host names are resolved here, at refresh time, and stored as textual IPs so they
            // compare with the peer's numeric address; a name that does not resolve becomes
            // IllegalArgumentException, and refreshWhiteList then skips that line.
            InetAddress address = InetAddress.getByName(host);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error("unknown host {}", host, e);
            throw new IllegalArgumentException(e);
        }
    }

    protected void scheduleWhiteListUpdate(long intervalInMilliSecond) {
        scheduler = Executors.newSingleThreadScheduledExecutor(new WhiteListFileUpdateCheckerThreadFactory());
        WhiteListFileUpdateChecker fileUpdateListener = new WhiteListFileUpdateChecker(this);
        // The first check runs one interval after start, and each later one runs one interval
        // after the previous check finishes.
        scheduler.scheduleWithFixedDelay(fileUpdateListener, intervalInMilliSecond, intervalInMilliSecond, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        if (null != scheduler) {
            // Only the refresh thread is stopped; the current list stays in place and lookups keep
            // working.
            scheduler.shutdownNow();
        }
    }

    private List<String> readWhiteListFile() {
        List<String> whiteListEntries = new ArrayList<String>();
        if (whiteListFile.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(whiteListFile));
                String line = bufferedReader.readLine();
                while (null != line) {
                    // Lines are trimmed, and blank lines are skipped, so each remaining line is
                    // one entry.
                    line = line.trim();
                    if (line.length() != 0) {
                        // ignore empty lines
                        whiteListEntries.add(line);
                    }
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                LOG.error("Failed to read white list file, configured absolute path is '{}'", whiteListFilePath, e);
            } finally {
                // Closing in finally releases the file on both the normal path and the IOException
                // path.
                IOUtils.closeStream(bufferedReader);
            }
        } else {
            LOG.info("White list file does not exist, configured absolute path is '{}'", whiteListFilePath);
        }
        return whiteListEntries;
    }

    public boolean isWhiteListAddress(String clientIP, int clientPort) {
        if (isEnabled) {
            return cnxnWhiteList.isWhiteListAddress(clientIP, clientPort);
        } else {
            return false;
        }
    }

    public CnxnWhiteList getCnxnWhiteList() {
        return cnxnWhiteList;
    }

    public File getWhiteListFile() {
        return whiteListFile;
    }

    static class WhiteListFileUpdateCheckerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("WhiteListFileUpdateChecker");
            // Daemon, so the checker thread does not keep the JVM running.
            t.setDaemon(true);
            return t;
        }
    }

}
