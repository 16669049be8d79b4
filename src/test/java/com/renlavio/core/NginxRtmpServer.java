/*
 * Runs a private nginx RTMP server for one test. The constructor builds a temporary prefix with a
 * record directory, picks a loopback port, writes the rewritten config, launches nginx and blocks
 * until the port accepts connections. url and recorded derive addresses and file paths from port
 * and recordDir. stop ends the process and removes the whole prefix, so recordings must be read
 * before it is called.
 */
package com.renlavio.core;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's nginx with the RTMP module, started from .ci/nginx-rtmp.conf in a temporary prefix.
 * The copy of the config gets the record directory in place of RECORD_PATH and a free loopback
 * port in place of 1935, so each instance is the test's own and may be stopped at any time.
 */
public class NginxRtmpServer {
    public final File prefix, recordDir;
    public final int port;
    private final Process process;

    public NginxRtmpServer() throws Exception {
        prefix = Files.createTempDirectory("nginx-rtmp").toFile();
        recordDir = new File(prefix, "record");
        recordDir.mkdirs();
        // Port 0 lets the system choose a free port. The socket is closed at once so that nginx
        // can bind the same number.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = free.getLocalPort();
        free.close();
        String conf = new String(Files.readAllBytes(new File(".ci/nginx-rtmp.conf").toPath()), StandardCharsets.UTF_8)
                .replace("RECORD_PATH", recordDir.getAbsolutePath()).replace("127.0.0.1:1935", "127.0.0.1:" + port);
        File confFile = new File(prefix, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        String nginx = new File("/usr/sbin/nginx").exists() ? "/usr/sbin/nginx" : "nginx";
        // stdout and stderr are merged into output.log inside the prefix, next to the config and
        // the recordings.
        process = new ProcessBuilder(nginx, "-p", prefix.getAbsolutePath() + "/", "-c", confFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(prefix, "output.log")).start();
        // Each probe waits up to 500 ms to connect, with 50 ms between tries, until the 10 s
        // deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (IOException e) {
                // A process that has already exited, such as after a config error, fails at once
                // instead of waiting out the deadline.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    stop();
                    throw new IllegalStateException("nginx did not start: "
                            + new String(Files.readAllBytes(new File(prefix, "output.log").toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(50);
            } finally {
                // Every probe socket is closed, including the one that connected, because the
                // finally block also runs after the return.
                s.close();
            }
        }
    }

    public String url(String application) {
        return "rtmp://127.0.0.1:" + port + "/" + application;
    }

    public File recorded(String streamKey) {
        return new File(recordDir, streamKey + ".flv");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // destroy asks nginx to exit normally. Only if it is still running after 5 s is it killed
        // forcibly; the prefix is deleted after either path.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        delete(prefix);
    }

    /**
     * Deletes depth first. listFiles gives null for a plain file, which ends the recursion, and
     * failed deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
