/*
 * Publishes FLV tag bodies over RTMP. start() builds a Connection whose thread opens the socket,
 * runs the handshake and the connect, createStream and publish commands, then drains a bounded
 * packet queue into chunked messages. A second thread reads what the server sends, answering pings
 * and acknowledgements and tracking chunk and window sizes. The send methods turn encoder output
 * into tag bodies and offer them to the current connection; with none publishing they are dropped,
 * but the two config tags are kept in fields and re-queued first by each new connection. The
 * static helpers at the end encode and decode AMF0 values.
 */
package com.renlavio.core;

import com.renlavio.core.listener.RESConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Publishes H.264 video and AAC audio as FLV tags over RTMP to url + stream key. Connecting and
 * sending run on the sender's own thread from a bounded queue, so the encoders never block.
 * Results go to the RESConnectionListener: open 0 when publishing starts, non-zero when it cannot;
 * write error 9 once when the connection breaks while live; close 0 on stop().
 * Video and audio configs are kept across start() calls and sent first on every connection.
 */
public class RtmpSender {
    /**
     * RTMP message type ids, also used by run() to pick chunk stream 6 for video and 4 for audio.
     */
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_AUDIO = 8;
    /**
     * offer() drops one packet before adding whenever this many are waiting, so the queue never
     * grows past 120.
     */
    private static final int QUEUE_SIZE = 120;
    /**
     * In ms; used as both the connect timeout and the read timeout until open() finishes.
     */
    private static final int TIMEOUT = 5000;

    private final RESConnectionListener listener;
    /**
     * Read without a lock by offer() and isConnected(); only start() and stop() replace it, under
     * this object's lock.
     */
    private volatile Connection connection;
    /**
     * Complete tag bodies, written on the encoder threads and read by the connection thread in
     * open(), hence volatile.
     */
    private volatile byte[] videoConfig;
    private volatile byte[] audioConfig;
    /**
     * Read once by open(); values set before start() are visible to the new thread because they
     * are written before Thread.start.
     */
    private int width;
    private int height;
    private int frameRate;
    private int videoBitrate;
    private int audioSampleRate;
    private int audioChannels;

    public RtmpSender(RESConnectionListener listener) {
        this.listener = listener;
    }

    /** Values for onMetaData (0 leaves one out); video bitrate in bit/s. */
    public void setMetaData(int width, int height, int frameRate, int videoBitrate, int audioSampleRate, int audioChannels) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.videoBitrate = videoBitrate;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
    }

    /**
     * The previous connection is stopped first, which can wait up to 2 s for its thread. The open
     * result comes later through the listener.
     */
    public synchronized void start(String url, String streamKey) {
        if (connection != null) {
            connection.stop();
        }
        connection = new Connection(url, streamKey);
        connection.thread.start();
    }

    /**
     * The connection is detached under the lock but stopped outside it, so the join of up to 2 s
     * does not hold this object's monitor. Close result 0 is reported even when nothing was
     * connected.
     */
    public void stop() {
        Connection c;
        synchronized (this) {
            c = connection;
            connection = null;
        }
        if (c != null) {
            c.stop();
        }
        listener.onCloseConnectionResult(0);
    }

    public boolean isConnected() {
        Connection c = connection;
        return c != null && c.publishing && !c.failed;
    }

    /** H.264 codec config: Annex-B SPS/PPS become an AVCDecoderConfigurationRecord, other bytes go as given. */
    public void sendVideoConfig(byte[] csd) {
        // The loop runs only when csd starts with a start code; otherwise record stays csd as
        // given. The NAL type is the low 5 bits of a unit's first byte: 7 is SPS, 8 is PPS, and
        // only the first of each is kept.
        List<byte[]> nalus = splitNalus(csd);
        byte[] sps = null;
        byte[] pps = null;
        byte[] record = csd;
        for (int i = 0; i < nalus.size() && startCode(csd, 0) > 0; i++) {
            if ((nalus.get(i)[0] & 0x1F) == 7 && sps == null) {
                sps = nalus.get(i);
            }
            if ((nalus.get(i)[0] & 0x1F) == 8 && pps == null) {
                pps = nalus.get(i);
            }
        }
        if (sps != null && pps != null && sps.length >= 4) {
            // Record layout: version 1, profile, compatibility and level copied from SPS bytes 1
            // to 3, 0xFF for 4-byte NALU lengths, 0xE1 for one SPS, its 2-byte length and bytes,
            // then one PPS with its length. With a 20-byte SPS and 4-byte PPS the buffer is 11 +
            // 20 + 4 = 35 bytes.
            ByteBuffer b = ByteBuffer.allocate(11 + sps.length + pps.length);
            b.put((byte) 1).put(sps, 1, 3).put((byte) 0xFF).put((byte) 0xE1);
            b.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
            record = b.array();
        }
        // 0x17 is key frame plus codec 7 (AVC), the 0 marks a sequence header, and three bytes of
        // composition time follow. Timestamp -1 makes run() send it at 0 without setting the base.
        videoConfig = tag(new byte[]{0x17, 0, 0, 0, 0}, record);
        offer(new Packet(TYPE_VIDEO, videoConfig, -1, true));
    }

    /** One encoded frame; Annex-B start codes become 4-byte lengths, bytes without them go as one NALU. */
    public void sendVideo(byte[] frame, long timestampMs, boolean keyFrame) {
        // 0x27 marks an inter frame and the 1 a NALU packet. Example: 00 00 00 01 65 AA BB becomes
        // 17 01 00 00 00, then 00 00 00 03 65 AA BB.
        ByteArrayOutputStream b = new ByteArrayOutputStream(frame.length + 16);
        b.write(new byte[]{(byte) (keyFrame ? 0x17 : 0x27), 1, 0, 0, 0}, 0, 5);
        for (byte[] nalu : splitNalus(frame)) {
            b.write(ByteBuffer.allocate(4).putInt(nalu.length).array(), 0, 4);
            b.write(nalu, 0, nalu.length);
        }
        // The key flag shields key frames from the drop rule in Connection.offer.
        offer(new Packet(TYPE_VIDEO, b.toByteArray(), timestampMs, keyFrame));
    }

    public void sendAudioConfig(byte[] asc) {
        // 0xAF carries AAC (codec 10) in the high nibble; the second byte 0 marks the
        // AudioSpecificConfig.
        audioConfig = tag(new byte[]{(byte) 0xAF, 0}, asc);
        offer(new Packet(TYPE_AUDIO, audioConfig, -1, true));
    }

    public void sendAudio(byte[] aac, long timestampMs) {
        // Second byte 1 marks a raw AAC frame. Audio is not key, yet only non-key video is picked
        // first when the queue is full.
        offer(new Packet(TYPE_AUDIO, tag(new byte[]{(byte) 0xAF, 1}, aac), timestampMs, false));
    }

    /**
     * With no connection the packet is simply lost.
     */
    private void offer(Packet p) {
        Connection c = connection;
        if (c != null) {
            c.offer(p);
        }
    }

    private static byte[] tag(byte[] head, byte[] data) {
        byte[] t = new byte[head.length + data.length];
        System.arraycopy(head, 0, t, 0, head.length);
        System.arraycopy(data, 0, t, head.length, data.length);
        return t;
    }

    /** NAL units between Annex-B start codes; data not starting with one is a single unit. */
    static List<byte[]> splitNalus(byte[] d) {
        // Example: 00 00 00 01 67 AA 00 00 01 68 BB gives 67 AA and 68 BB. The first start code
        // ends at 4; the scan finds 00 00 01 at 6, so the first unit is bytes 4 to 5 and the next
        // starts at 9.
        List<byte[]> list = new ArrayList<byte[]>();
        int start = startCode(d, 0);
        if (start < 0) {
            list.add(d);
            return list;
        }
        while (start < d.length) {
            int next = start;
            int end = d.length;
            int code = -1;
            // Scanning stops when fewer than 3 bytes remain, so the tail belongs to the last unit.
            while (next + 2 < d.length && (code = startCode(d, next)) < 0) {
                next++;
            }
            if (code >= 0) {
                end = next;
                // Zero bytes in front of a start code are dropped rather than kept with the unit
                // before it.
                while (end > start && d[end - 1] == 0) {
                    end--;
                }
            } else {
                code = d.length;
            }
            // Empty units, as from two adjacent start codes, are skipped.
            if (end > start) {
                byte[] nalu = new byte[end - start];
                System.arraycopy(d, start, nalu, 0, nalu.length);
                list.add(nalu);
            }
            start = code;
        }
        return list;
    }

    /** Index after a 00 00 01 or 00 00 00 01 start code at i, or -1. */
    private static int startCode(byte[] d, int i) {
        // At the start of 00 00 00 01 the 3-byte test fails on the third byte, so the 4-byte test
        // catches it.
        if (i + 3 <= d.length && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            return i + 3;
        }
        if (i + 4 <= d.length && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1) {
            return i + 4;
        }
        return -1;
    }

    private static class Packet {
        final int type;
        final byte[] data;
        /**
         * -1 for configs: sent at timestamp 0 without fixing the base.
         */
        final long timestamp;
        final boolean key;

        Packet(int type, byte[] data, long timestamp, boolean key) {
            this.type = type;
            this.data = data;
            this.timestamp = timestamp;
            this.key = key;
        }
    }

    /** State of one incoming chunk stream. */
    private static class Chunk {
        /**
         * length and type come from the last type 0 or 1 header on this chunk stream and hold for
         * the type 2 and 3 chunks after it.
         */
        int length;
        int type;
        int pos;
        boolean extended;
        /**
         * data is the message being assembled, pos its bytes so far; message is the last complete
         * one.
         */
        byte[] data;
        byte[] message;
    }

    /** One connection: its socket, threads and queue. */
    private class Connection implements Runnable {
        final String url;
        final String streamKey;
        /**
         * Created here but started only by RtmpSender.start.
         */
        final Thread thread = new Thread(this, "RtmpSender");
        final ArrayDeque<Packet> queue = new ArrayDeque<Packet>();
        final Map<Integer, Chunk> chunks = new HashMap<Integer, Chunk>();
        Socket socket;
        DataInputStream in;
        DataOutputStream out;
        /**
         * 128 is the protocol default until the server sends Set Chunk Size; 4096 is announced by
         * open() before any larger chunk goes out.
         */
        int inChunkSize = 128;
        int outChunkSize = 4096;
        int streamId;
        /**
         * Every byte read, headers included, counted to send acknowledgements once windowAck bytes
         * have come since the last.
         */
        long bytesRead;
        long acknowledged;
        long windowAck = 2500000;
        /**
         * First media timestamp seen; -1 until then.
         */
        long baseTimestamp = -1;
        volatile boolean publishing;
        volatile boolean stopping;
        volatile boolean failed;

        Connection(String url, String streamKey) {
            this.url = url;
            this.streamKey = streamKey;
        }

        void offer(Packet p) {
            synchronized (queue) {
                // Refused until open() has finished, so media arriving during setup is lost; the
                // configs are re-queued by open() instead.
                if (!publishing || failed || stopping) {
                    return;
                }
                // Full queue: the oldest non-key video packet goes; only when there is none does
                // the head go. With a key frame at the head followed by inter frames, the first
                // inter frame after it is removed.
                if (queue.size() >= QUEUE_SIZE) {
                    Iterator<Packet> it = queue.iterator();
                    boolean dropped = false;
                    while (it.hasNext() && !dropped) {
                        Packet q = it.next();
                        if (q.type == TYPE_VIDEO && !q.key) {
                            it.remove();
                            dropped = true;
                        }
                    }
                    if (!dropped) {
                        queue.poll();
                    }
                }
                queue.add(p);
                queue.notifyAll();
            }
        }

        /**
         * The sender wakes and keeps sending what is queued before unpublishing.
         */
        void stop() {
            synchronized (queue) {
                stopping = true;
                queue.notifyAll();
            }
            // Still in open(): closing the socket breaks its blocking connect or read, and
            // stopping keeps run() from reporting a failed open.
            if (!publishing) {
                close();
            }
            // Joining from the connection's own thread would wait on itself. The final close ends
            // the reader, which otherwise blocks with no read timeout.
            if (Thread.currentThread() != thread) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                close();
            }
        }

        /**
         * Shares the lock with socket creation in open(), so a stop cannot miss a socket made at
         * the same moment. Safe to run more than once.
         */
        synchronized void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
        }

        /** Reports the broken connection once and stops sending. */
        void fail() {
            // Reader and sender may both fail; only the first reports. Failures while stopping are
            // the socket closed by stop() and are not reported.
            synchronized (this) {
                if (failed || stopping) {
                    return;
                }
                failed = true;
            }
            // Closing ends the other thread's blocking read or write; the notify wakes a sender
            // waiting on an empty queue so it sees failed.
            close();
            synchronized (queue) {
                queue.notifyAll();
            }
            listener.onWriteError(9);
        }

        @Override
        public void run() {
            try {
                open();
            } catch (Exception e) {
                close();
                if (!stopping) {
                    listener.onOpenConnectionResult(1);
                }
                return;
            }
            // Started only after open(), which reads replies on this thread; two threads never
            // read the socket at once.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            handle(readMessage());
                        }
                    } catch (Exception e) {
                        fail();
                    }
                }
            }, "RtmpReader");
            reader.start();
            listener.onOpenConnectionResult(0);
            try {
                while (true) {
                    Packet p;
                    synchronized (queue) {
                        // With stopping set the loop still empties the queue before leaving.
                        while (queue.isEmpty() && !stopping && !failed) {
                            queue.wait();
                        }
                        if (failed || queue.isEmpty()) {
                            break;
                        }
                        p = queue.poll();
                    }
                    // Timestamps count from the first media packet: first at 10000 ms sends 0,
                    // audio at 10023 sends 23, and an earlier 9990 is clamped to 0.
                    long ts = 0;
                    if (p.timestamp >= 0) {
                        if (baseTimestamp < 0) {
                            baseTimestamp = p.timestamp;
                        }
                        ts = Math.max(0, p.timestamp - baseTimestamp);
                    }
                    write(p.type == TYPE_VIDEO ? 6 : 4, p.type, streamId, ts, p.data);
                }
                // Transactions 6 and 7 end publishing only on a connection that has not broken.
                if (!failed) {
                    command(3, 0, "FCUnpublish", 6, null, streamKey);
                    command(3, 0, "deleteStream", 7, null, streamId);
                }
            } catch (IOException e) {
                fail();
            } catch (InterruptedException e) {
                // stopped
            }
            close();
        }

        private void open() throws IOException {
            if (!url.startsWith("rtmp://")) {
                throw new IOException("not rtmp: " + url);
            }
            String rest = url.substring(7);
            int slash = rest.indexOf('/');
            String hostPort = slash < 0 ? rest : rest.substring(0, slash);
            String app = slash < 0 ? "" : rest.substring(slash + 1);
            while (app.endsWith("/")) {
                app = app.substring(0, app.length() - 1);
            }
            int colon = hostPort.lastIndexOf(':');
            String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            int port = colon < 0 ? 1935 : Integer.parseInt(hostPort.substring(colon + 1));
            // Checked with socket creation under the lock that close() takes.
            synchronized (this) {
                if (stopping) {
                    throw new IOException("stopped");
                }
                socket = new Socket();
            }
            socket.setSoTimeout(TIMEOUT);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16384));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16384));

            // C0 is version 3; C1 has its 8 time and zero bytes set to 0 and random bytes after.
            // S0 and S1 are read, S1 is echoed as C2, and S2 is read and discarded.
            byte[] c1 = new byte[1536];
            new Random().nextBytes(c1);
            for (int i = 0; i < 8; i++) {
                c1[i] = 0;
            }
            out.write(3);
            out.write(c1);
            out.flush();
            byte[] s1 = new byte[1536];
            readFully(new byte[1], 0, 1);
            readFully(s1, 0, 1536);
            out.write(s1);
            out.flush();
            readFully(new byte[1536], 0, 1536);

            // Set Chunk Size (type 1) on chunk stream 2 comes first, so later messages may use
            // 4096-byte chunks.
            write(2, 1, 0, 0, ByteBuffer.allocate(4).putInt(outChunkSize).array());
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            properties.put("app", app);
            properties.put("type", "nonprivate");
            properties.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            properties.put("tcUrl", "rtmp://" + hostPort + "/" + app);
            // Transaction ids run 1 to 5. releaseStream and FCPublish are not awaited; replies to
            // them are skipped by await because their ids do not match.
            command(3, 0, "connect", 1, properties);
            await(1);
            command(3, 0, "releaseStream", 2, null, streamKey);
            command(3, 0, "FCPublish", 3, null, streamKey);
            command(3, 0, "createStream", 4, (Object) null);
            // The createStream _result holds name, transaction, null, then the stream id at index
            // 3.
            streamId = ((Number) await(4).get(3)).intValue();
            command(3, streamId, "publish", 5, null, streamKey, "live");
            await(5);

            // Only set values go in; codec ids are 7 (AVC) and 10 (AAC), and videodatarate is
            // kbit/s, so 2500000 becomes 2500.
            Map<String, Object> meta = new LinkedHashMap<String, Object>();
            if (width > 0) {
                meta.put("width", width);
            }
            if (height > 0) {
                meta.put("height", height);
            }
            if (frameRate > 0) {
                meta.put("framerate", frameRate);
            }
            if (videoBitrate > 0) {
                meta.put("videodatarate", videoBitrate / 1000);
            }
            meta.put("videocodecid", 7);
            meta.put("audiocodecid", 10);
            if (audioSampleRate > 0) {
                meta.put("audiosamplerate", audioSampleRate);
            }
            if (audioChannels > 0) {
                meta.put("stereo", audioChannels > 1);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            amf(b, "@setDataFrame");
            amf(b, "onMetaData");
            // ECMA array marker 8 and a 32-bit count; only the low byte is written, which holds
            // the at most 10 entries.
            b.write(new byte[]{8, 0, 0, 0, (byte) meta.size()}, 0, 5);
            properties(b, meta);
            // Sent as data message type 18 on chunk stream 5.
            write(5, 18, streamId, 0, b.toByteArray());

            // While live the server may send nothing for long, and a read timeout would make the
            // reader fail.
            socket.setSoTimeout(0);
            // publishing and the cleared queue change under one lock, so offer() starts adding
            // only after the configs.
            synchronized (queue) {
                publishing = true;
                queue.clear();
                if (videoConfig != null) {
                    queue.add(new Packet(TYPE_VIDEO, videoConfig, -1, true));
                }
                if (audioConfig != null) {
                    queue.add(new Packet(TYPE_AUDIO, audioConfig, -1, true));
                }
            }
        }

        /** Waits for the _result of transaction txn, or for NetStream.Publish.Start. */
        private List<Object> await(int txn) throws IOException {
            // Control messages are handled as they pass. An _error for txn, or an onStatus of
            // level error, throws and the open fails.
            while (true) {
                List<Object> cmd = handle(readMessage());
                if (cmd == null || cmd.size() < 2) {
                    continue;
                }
                Object name = cmd.get(0);
                if (("_result".equals(name) || "_error".equals(name)) && cmd.get(1) instanceof Number && ((Number) cmd.get(1)).intValue() == txn) {
                    if ("_error".equals(name)) {
                        throw new IOException("_error for transaction " + txn);
                    }
                    return cmd;
                }
                if ("onStatus".equals(name) && cmd.size() > 3 && cmd.get(3) instanceof Map) {
                    Map<?, ?> info = (Map<?, ?>) cmd.get(3);
                    if ("NetStream.Publish.Start".equals(info.get("code"))) {
                        return cmd;
                    }
                    if ("error".equals(info.get("level"))) {
                        throw new IOException(String.valueOf(info.get("code")));
                    }
                }
            }
        }

        /** Handles protocol control messages; returns the values of an AMF0 command, else null. */
        private List<Object> handle(Chunk m) throws IOException {
            byte[] d = m.message;
            ByteBuffer b = ByteBuffer.wrap(d);
            // Type 1 is Set Chunk Size with its top bit masked, 5 Window Acknowledgement Size, and
            // 4 user control where event 6, a ping, is answered with event 7 and the same
            // timestamp. Other types are ignored.
            if (m.type == 1 && d.length >= 4) {
                inChunkSize = b.getInt() & 0x7FFFFFFF;
            } else if (m.type == 5 && d.length >= 4) {
                windowAck = b.getInt() & 0xFFFFFFFFL;
            } else if (m.type == 4 && d.length >= 6 && b.getShort() == 6) {
                write(2, 4, 0, 0, ByteBuffer.allocate(6).putShort((short) 7).putInt(b.getInt()).array());
            } else if (m.type == 20) {
                List<Object> values = new ArrayList<Object>();
                while (b.hasRemaining()) {
                    values.add(amfRead(b));
                }
                return values;
            }
            return null;
        }

        private Chunk readMessage() throws IOException {
            while (true) {
                int first = readByte();
                // fmt is the top 2 bits, csid the low 6; 0 and 1 mean one or two more bytes,
                // little-endian plus 64. 0x03 is fmt 0 on stream 3, 0x43 fmt 1 on stream 3.
                int fmt = first >> 6;
                int csid = first & 0x3F;
                if (csid == 0) {
                    csid = 64 + readByte();
                } else if (csid == 1) {
                    csid = 64 + readByte() + readByte() * 256;
                }
                Chunk c = chunks.get(csid);
                if (c == null) {
                    chunks.put(csid, c = new Chunk());
                }
                if (fmt <= 2) {
                    // Message headers are 11, 7, 3 or 0 bytes for fmt 0 to 3; timestamps are read
                    // and dropped. 0xFFFFFF means a 4-byte timestamp follows, remembered for later
                    // fmt 3 chunks.
                    c.extended = readInt(3) == 0xFFFFFF;
                    if (fmt <= 1) {
                        c.length = readInt(3);
                        c.type = readByte();
                        if (fmt == 0) {
                            readInt(4);
                        }
                    }
                }
                if (c.extended) {
                    readInt(4);
                }
                if (c.data == null) {
                    c.data = new byte[c.length];
                    c.pos = 0;
                }
                // A 300-byte message with chunk size 128 arrives as 128, 128 and 44; chunks of
                // other streams may come between.
                int n = Math.min(inChunkSize, c.length - c.pos);
                readFully(c.data, c.pos, n);
                c.pos += n;
                if (bytesRead - acknowledged >= windowAck) {
                    acknowledged = bytesRead;
                    write(2, 3, 0, 0, ByteBuffer.allocate(4).putInt((int) bytesRead).array());
                }
                // Clearing data makes the next chunk on this stream start a new message. The
                // returned Chunk is reused, so message is replaced on the next completion.
                if (c.pos == c.length) {
                    c.message = c.data;
                    c.data = null;
                    return c;
                }
            }
        }

        private int readByte() throws IOException {
            int v = in.read();
            // End of stream throws, ending the reader thread through fail().
            if (v < 0) {
                throw new IOException("closed by server");
            }
            bytesRead++;
            return v;
        }

        private int readInt(int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++) {
                // Big-endian, n bytes.
                v = (v << 8) | readByte();
            }
            return v;
        }

        private void readFully(byte[] d, int off, int n) throws IOException {
            in.readFully(d, off, n);
            bytesRead += n;
        }

        /**
         * Name, transaction as an AMF number, then the arguments; a null argument is the AMF null
         * marker. Sent as type 20 at timestamp 0.
         */
        private void command(int csid, int stream, String name, int txn, Object... args) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            amf(b, name);
            amf(b, txn);
            for (Object arg : args) {
                amf(b, arg);
            }
            write(csid, 20, stream, 0, b.toByteArray());
        }

        /** Writes one message as chunks: a type 0 header, then type 3 headers. */
        private void write(int csid, int type, int stream, long timestamp, byte[] payload) throws IOException {
            // Both threads write (media, acknowledgements, ping replies), so each message goes out
            // whole under this lock.
            synchronized (out) {
                boolean extended = timestamp >= 0xFFFFFF;
                // pos == 0 lets an empty payload still get its header. A 10000-byte payload goes
                // as 4096, 4096 and 1808 bytes.
                for (int pos = 0; pos == 0 || pos < payload.length; pos += outChunkSize) {
                    if (pos == 0) {
                        // First int: basic header byte with fmt 0 and csid below 64, then 3 bytes
                        // of timestamp. Next: 3 bytes of length and the type. Then the stream id,
                        // little-endian.
                        out.writeInt(csid << 24 | (extended ? 0xFFFFFF : (int) timestamp));
                        out.writeInt(payload.length << 8 | type);
                        out.writeInt(Integer.reverseBytes(stream));
                    } else {
                        // fmt 3 header: continuation chunk of the same message.
                        out.write(0xC0 | csid);
                    }
                    // From 0xFFFFFF up the field holds 0xFFFFFF and the full timestamp follows
                    // each chunk header.
                    if (extended) {
                        out.writeInt((int) timestamp);
                    }
                    out.write(payload, pos, Math.min(outChunkSize, payload.length - pos));
                }
                out.flush();
            }
        }
    }

    /**
     * AMF0 markers: 5 null, 0 number as an 8-byte double, 1 boolean, 3 object, and 2 string from
     * toString for anything else.
     */
    private static void amf(ByteArrayOutputStream b, Object v) {
        if (v == null) {
            b.write(5);
        } else if (v instanceof Number) {
            b.write(0);
            b.write(ByteBuffer.allocate(8).putDouble(((Number) v).doubleValue()).array(), 0, 8);
        } else if (v instanceof Boolean) {
            b.write(1);
            b.write((Boolean) v ? 1 : 0);
        } else if (v instanceof Map) {
            b.write(3);
            properties(b, (Map<?, ?>) v);
        } else {
            b.write(2);
            string(b, v.toString());
        }
    }

    private static void properties(ByteArrayOutputStream b, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            string(b, e.getKey().toString());
            amf(b, e.getValue());
        }
        // Empty key then 09 ends the object.
        b.write(0);
        b.write(0);
        b.write(9);
    }

    private static void string(ByteArrayOutputStream b, String s) {
        byte[] d = s.getBytes(StandardCharsets.UTF_8);
        // 2-byte big-endian length, then UTF-8 bytes.
        b.write(d.length >>> 8);
        b.write(d.length);
        b.write(d, 0, d.length);
    }

    private static Object amfRead(ByteBuffer b) throws IOException {
        int type = b.get();
        // Markers 8 and 3 decode to a map, 5 and 6 to null; any other marker throws, which ends
        // the connection when it happens on the reader thread.
        switch (type) {
            case 0:
                return b.getDouble();
            case 1:
                return b.get() != 0;
            case 2:
                return readString(b);
            case 8:
                b.getInt();
                // an ECMA array reads on as an object
            case 3:
                Map<String, Object> map = new HashMap<String, Object>();
                while (true) {
                    String key = readString(b);
                    // Peeks without moving the position, so a non-end byte is left for amfRead.
                    if (key.isEmpty() && b.get(b.position()) == 9) {
                        b.get();
                        return map;
                    }
                    map.put(key, amfRead(b));
                }
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("AMF0 type " + type);
        }
    }

    private static String readString(ByteBuffer b) {
        // The length is unsigned 16-bit.
        byte[] d = new byte[b.getShort() & 0xFFFF];
        b.get(d);
        return new String(d, StandardCharsets.UTF_8);
    }
}
