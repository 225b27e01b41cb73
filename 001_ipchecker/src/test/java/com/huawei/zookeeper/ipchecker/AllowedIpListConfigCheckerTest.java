/*
 * Tests the allowed IP list checker as a separate process. Each case passes a host name and a
 * comma separated list as arguments, then compares one string made of the exit status and the
 * printed text against the expected value.
 */
package com.huawei.zookeeper.ipchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AllowedIpListConfigCheckerTest {
    /**
     * Runs the checker in its own JVM, since it calls System.exit, and returns its exit status
     * followed by what it printed.
     */
    private static String check(String... args) throws Exception {
        // Uses the running JVM's own java binary and class path, so the child process can find the
        // checker class and everything it depends on.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AllowedIpListConfigChecker.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so a message the checker prints on either
        // stream ends up in the compared text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        // The trim drops the trailing newline, and when nothing is printed only the status
        // remains, e.g. "0".
        return (process.waitFor() + " " + output).trim();
    }

    @Test
    void listedHostPasses() throws Exception {
        assertEquals("0", check("localhost", "10.0.0.1, 127.0.0.1"));
    }

    @Test
    void unlistedHostFailsWithItsMessage() throws Exception {
        assertEquals("1 Server localhost is not a valid server, ignoring to open the channel to it .Please add "
                + "this server in serverAllowedIPList to allow.", check("localhost", "10.0.0.1"));
    }

    @Test
    void wrongArgumentCountFails() throws Exception {
        assertEquals("1 Failed to get local host hostname or serverAllowedIPList.", check("localhost"));
    }
}
