/*
 * Publishes to, or fails to reach, a fresh nginx started before each test and stopped after it.
 * Events turns listener callbacks into queued strings, so each test waits for them in order with a
 * timeout, and a null result means nothing arrived. The publish test builds the exact FLV tag
 * bodies it expects and polls the recording until each one is present.
 */
package com.renlavio.core;

import com.renlavio.core.listener.RESConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RtmpSender against Debian's nginx with the RTMP module: publishing is recorded, failures to
 * connect are reported as open results, and a connection broken while live as write error 9.
 */
public class RtmpSenderTest {
    /**
     * H.264 NAL units: 0x67 is an SPS header, followed by profile 0x42, constraint flags 0xC0 and
     * level 0x1E; 0x68 is a PPS header.
     */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, 0x11, 0x22, 0x33};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private NginxRtmpServer server;

    /** Listener results as "open 0", "write 9", "close 0", in order. */
    static class Events implements RESConnectionListener {
        /**
         * The queue is unbounded, so add never blocks, whichever thread delivers the callback.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override
        public void onOpenConnectionResult(int result) {
            queue.add("open " + result);
        }

        @Override
        public void onWriteError(int errno) {
            queue.add("write " + errno);
        }

        @Override
        public void onCloseConnectionResult(int result) {
            queue.add("close " + result);
        }

        String next(long millis) throws InterruptedException {
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new NginxRtmpServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static byte[] pattern(int seed, int length) {
        byte[] b = new byte[length];
        // For example, seed 0 gives bytes 1, 8, 15 and so on. Different seeds give different
        // content, so each frame can be located in the recording.
        for (int i = 0; i < length; i++) b[i] = (byte) (seed * 31 + i * 7 + 1);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /**
     * Big-endian four-byte length. For example, 300 gives 00 00 01 2C, the prefix placed before
     * each NAL unit in an AVC tag.
     */
    private static byte[] length(int n) {
        return new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    /**
     * Returns the first offset, or -1. An empty part matches at 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    @Test
    public void publishIsRecordedByNginx() throws Exception {
        Events events = new Events();
        RtmpSender sender = new RtmpSender(events);
        sender.setMetaData(640, 480, 30, 1000000, 44100, 1);
        byte[] startCode = {0, 0, 0, 1};
        byte[] early = "frame offered before publishing".getBytes("US-ASCII");
        // Sent before start and before any config; the test later asserts these bytes never appear
        // in the recording.
        sender.sendVideo(early, 0, true);
        // Annex-B config with four-byte start codes, given before start; expected[0] shows the
        // form in which it is recorded.
        sender.sendVideoConfig(concat(startCode, SPS, startCode, PPS));
        sender.start(server.url("live"), "publish1");
        assertEquals("open 0", events.next(5000));
        assertTrue(sender.isConnected());
        sender.sendAudioConfig(new byte[]{0x12, 0x10});
        byte[][] video = new byte[6][], audio = new byte[6][];
        for (int i = 0; i < 6; i++) {
            video[i] = pattern(i, 300 + i * 1000);
            audio[i] = pattern(50 + i, 200);
            // the key frame in Annex-B form, the others as bare NAL units
            sender.sendVideo(i == 0 ? concat(new byte[]{0, 0, 1}, video[i]) : video[i], 1000 + i * 33, i == 0);
            sender.sendAudio(audio[i], 1000 + i * 23);
        }
        sender.stop();
        assertEquals("close 0", events.next(5000));
        assertFalse(sender.isConnected());

        byte[][] expected = new byte[14][];
        // AVC sequence header: 0x17 marks a key frame, then packet type 0 and composition time 0.
        // The configuration record follows: version 1, the SPS's profile, flags and level, 0xFF
        // for four-byte lengths, 0xE1 for one SPS of length 7, then one PPS of length 4.
        expected[0] = concat(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 7}, SPS, new byte[]{1, 0, 4}, PPS);
        // 0xAF marks AAC at 44 kHz, 16-bit stereo; 0 marks the sequence header that carries the
        // two config bytes.
        expected[1] = new byte[]{(byte) 0xAF, 0, 0x12, 0x10};
        for (int i = 0; i < 6; i++) {
            // 0x17 for the key frame and 0x27 otherwise, with packet type 1 and composition time
            // 0. Frame 0's start code is stripped, so its length is 300, not 303.
            expected[2 + i] = concat(new byte[]{i == 0 ? (byte) 0x17 : 0x27, 1, 0, 0, 0}, length(video[i].length), video[i]);
            expected[8 + i] = concat(new byte[]{(byte) 0xAF, 1}, audio[i]);
        }
        File flv = server.recorded("publish1");
        // The recording may be written after close, so the file is re-read every 100 ms for up to
        // 10 s.
        long end = System.currentTimeMillis() + 10000;
        int missing = -1;
        while (System.currentTimeMillis() < end) {
            byte[] data = flv.exists() ? Files.readAllBytes(flv.toPath()) : new byte[0];
            missing = -1;
            // Stops at the first missing body, whose index the final assertion reports.
            for (int i = 0; i < expected.length && missing < 0; i++) {
                if (indexOf(data, expected[i]) < 0) missing = i;
            }
            if (missing < 0) {
                assertEquals("FLV", new String(data, 0, 3, "US-ASCII"));
                assertEquals(-1, indexOf(data, early));
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("first part not found in " + flv, -1, missing);
    }

    @Test
    public void failureToConnectIsReportedAsOpenResult() throws Exception {
        // Binding and then releasing a port leaves one on which the connection should be refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Events events = new Events();
        RtmpSender refused = new RtmpSender(events);
        refused.start("rtmp://127.0.0.1:" + port + "/live", "refused");
        // Any non-zero open result passes; the exact code is not checked.
        String result = events.next(7000);
        assertTrue(result, result.startsWith("open "));
        assertNotEquals("open 0", result);
        assertFalse(refused.isConnected());

        RtmpSender unknown = new RtmpSender(events);
        // The server is up but has no such application, so the connection opens at the socket
        // level yet still fails.
        unknown.start(server.url("nosuchapplication"), "unknown");
        result = events.next(7000);
        assertTrue(result, result.startsWith("open "));
        assertNotEquals("open 0", result);
        unknown.stop();
        assertEquals("close 0", events.next(5000));
        // After the close, no write error or other event follows within 300 ms.
        assertNull(events.next(300));
    }

    @Test
    public void brokenConnectionIsReportedOnceAsWriteError() throws Exception {
        Events events = new Events();
        RtmpSender sender = new RtmpSender(events);
        sender.start(server.url("rtmp"), "broken1");
        assertEquals("open 0", events.next(5000));
        sender.sendVideo(pattern(1, 1000), 0, true);
        // Kills nginx mid-session, so later writes fail.
        server.stop();
        String result = null;
        // Up to 250 rounds of sending and a 20 ms wait, which keeps data flowing until a write
        // fails.
        for (int i = 0; i < 250 && result == null; i++) {
            sender.sendVideo(pattern(i, 5000), i * 20, false);
            sender.sendAudio(pattern(i, 200), i * 20);
            result = events.next(20);
        }
        assertEquals("write 9", result);
        assertFalse(sender.isConnected());
        // Further sends after the error must produce no second event within 500 ms.
        for (int i = 0; i < 20; i++) {
            sender.sendVideo(pattern(i, 5000), 5000 + i * 20, false);
            Thread.sleep(10);
        }
        assertNull(events.next(500));
        // stop after a write error still reports close 0.
        sender.stop();
        assertEquals("close 0", events.next(5000));
    }
}
