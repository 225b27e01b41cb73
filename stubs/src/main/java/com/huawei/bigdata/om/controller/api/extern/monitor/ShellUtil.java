package com.huawei.bigdata.om.controller.api.extern.monitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cluster management service's shell helper, which no registry serves.
 */
public final class ShellUtil {
    private ShellUtil() {
    }

    /**
     * Runs the command with sh -c, waits for it and returns what it printed, standard error
     * included.
     */
    public static String getResult(String cmd) {
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return e.getMessage();
        }
    }
}
