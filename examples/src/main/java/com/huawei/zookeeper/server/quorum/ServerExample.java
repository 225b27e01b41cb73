package com.huawei.zookeeper.server.quorum;

import com.huawei.zookeeper.server.util.KerberosUtil;
import com.huawei.zookeeper.server.whitelist.CnxnWhiteListService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Example that plays the ZooKeeper server's part: it creates the connection white list and the
 * quorum peer IP check from the system properties, prints the default Kerberos realm, then
 * listens on the loopback port given as its argument and checks every connection it accepts.
 */
public class ServerExample {
    public static void main(String[] args) throws IOException {
        CnxnWhiteListService whiteListService = new CnxnWhiteListService();
        IPBasedQuorumPeerAuthHandler authHandler = new IPBasedQuorumPeerAuthHandler();
        try {
            System.out.println("Default realm: " + KerberosUtil.getDefaultRealm());
        } catch (IllegalArgumentException e) {
            System.out.println("Default realm: " + e.getMessage());
        }
        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on " + serverSocket.getLocalSocketAddress());
            while (true) {
                Socket sock = serverSocket.accept();
                String ip = sock.getInetAddress().getHostAddress();
                boolean allowedServer = authHandler.isAllowedServer(ip);
                System.out.println("Connection from " + ip + ":" + sock.getPort() + ", white list admits it: "
                        + whiteListService.isWhiteListAddress(sock) + ", allowed quorum peer: " + allowedServer);
                if (!allowedServer) {
                    authHandler.closeSocket(sock);
                }
            }
        }
    }
}
