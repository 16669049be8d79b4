package com.renlavio.encoder;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A looping GIF89a of the processed frames at width x height, written to its file on a thread of
 * its own as the frames come. It takes 10 frames a second, each shown for 10/100 s: a rate a GIF's
 * delay (in hundredths of a second) gives exactly, smooth enough for a short clip and light enough
 * for the encoder to keep up at 640x480. Every pixel takes the nearest colour of the 6x6x6 cube
 * that is the global palette; pixels are LZW coded.
 */
public class GifEncoder implements Runnable {
    private static final String TAG = "GifEncoder";
    private static final int FRAME_MS = 100;

    private final int mWidth;
    private final int mHeight;
    private final OutputStream mOut;
    private final Thread mThread;
    private final int[] mPixels;
    private final byte[] mIndices;
    private final int[] mDict = new int[4096 << 8];  // code of (prefix code << 8 | index), 0 for none
    private final int[] mKeys = new int[4096];       // the mDict entry of each code
    private final byte[] mBlock = new byte[255];
    private int mBlockLength;
    private int mBits;
    private int mBitCount;
    private long mNextFrameMs = System.nanoTime() / 1000000;
    private Bitmap mPending;
    private boolean mRequestStop;

    public GifEncoder(final String path, final int width, final int height) throws IOException {
        new File(path).getParentFile().mkdirs();
        mOut = new BufferedOutputStream(new FileOutputStream(path));
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
        mIndices = new byte[width * height];
        mOut.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // A global colour table of 256: the cube, then black
        mOut.write(new byte[]{(byte) 0xF7, 0, 0});
        for (int i = 0; i < 256; i++) {
            final int color = i < 216 ? i : 0;
            mOut.write(new byte[]{(byte) (color / 36 * 51), (byte) (color / 6 % 6 * 51), (byte) (color % 6 * 51)});
        }
        // Loops for ever
        mOut.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0});
        mThread = new Thread(this, "GifEncoder");
        mThread.start();
    }

    /**
     * On the frame thread: takes a copy at the GIF's size when a frame is due. Due times step by
     * 100 ms, so the GIF keeps the time of the frames it shows.
     */
    public void frameAvailable(final Bitmap frame) {
        final long now = System.nanoTime() / 1000000;
        if (now < mNextFrameMs) {
            return;
        }
        mNextFrameMs = Math.max(mNextFrameMs, now - FRAME_MS) + FRAME_MS;
        Bitmap copy = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
        if (copy == frame) {
            copy = frame.copy(Bitmap.Config.ARGB_8888, false);
        }
        synchronized (this) {
            mPending = copy;
            notifyAll();
        }
    }

    /**
     * Returns once the file is complete.
     */
    public void finish() {
        synchronized (this) {
            mRequestStop = true;
            notifyAll();
        }
        try {
            mThread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Bitmap frame;
                synchronized (this) {
                    while (mPending == null && !mRequestStop) {
                        wait();
                    }
                    frame = mPending;
                    mPending = null;
                }
                if (frame == null) {
                    break;
                }
                writeFrame(frame);
            }
            mOut.write(0x3B);
            mOut.close();
        } catch (final IOException | InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    private void writeFrame(final Bitmap frame) throws IOException {
        frame.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        frame.recycle();
        for (int i = 0; i < mPixels.length; i++) {
            final int pixel = mPixels[i];
            mIndices[i] = (byte) (((pixel >> 16 & 0xFF) * 5 + 127) / 255 * 36 + ((pixel >> 8 & 0xFF) * 5 + 127) / 255 * 6 + ((pixel & 0xFF) * 5 + 127) / 255);
        }
        // Graphic control: shown FRAME_MS; the image takes the whole screen
        mOut.write(new byte[]{0x21, (byte) 0xF9, 4, 0, FRAME_MS / 10, 0, 0, 0, 0x2C, 0, 0, 0, 0});
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0);
        writeLzw(mIndices);
    }

    /**
     * GIF's LZW of 8-bit indices: codes of 9 up to 12 bits, least significant bit first, in blocks
     * of up to 255 bytes; the table starts again with a clear code once full.
     */
    private void writeLzw(final byte[] indices) throws IOException {
        mOut.write(8);
        int size = 9;
        int next = 258;
        int prefix = indices[0] & 0xFF;
        writeCode(256, size);
        for (int i = 1; i < indices.length; i++) {
            final int index = indices[i] & 0xFF;
            final int key = prefix << 8 | index;
            if (mDict[key] != 0) {
                prefix = mDict[key];
                continue;
            }
            writeCode(prefix, size);
            // The decoder adds each code one step later, so the size grows as it will read them
            if (next >= 1 << size && size < 12) {
                size++;
            }
            if (next < 4096) {
                mDict[key] = next;
                mKeys[next++] = key;
            } else {
                writeCode(256, size);
                clear(next);
                next = 258;
                size = 9;
            }
            prefix = index;
        }
        writeCode(prefix, size);
        if (next >= 1 << size && size < 12) {
            size++;
        }
        writeCode(257, size);
        clear(next);
        if (mBitCount > 0) {
            writeByte(mBits);
        }
        mBits = 0;
        mBitCount = 0;
        if (mBlockLength > 0) {
            mOut.write(mBlockLength);
            mOut.write(mBlock, 0, mBlockLength);
            mBlockLength = 0;
        }
        mOut.write(0);
    }

    private void clear(final int next) {
        for (int code = 258; code < next; code++) {
            mDict[mKeys[code]] = 0;
        }
    }

    private void writeCode(final int code, final int size) throws IOException {
        mBits |= code << mBitCount;
        mBitCount += size;
        while (mBitCount >= 8) {
            writeByte(mBits);
            mBits >>>= 8;
            mBitCount -= 8;
        }
    }

    private void writeByte(final int value) throws IOException {
        mBlock[mBlockLength++] = (byte) value;
        if (mBlockLength == 255) {
            mOut.write(255);
            mOut.write(mBlock);
            mBlockLength = 0;
        }
    }

    private void writeShort(final int value) throws IOException {
        mOut.write(value & 0xFF);
        mOut.write(value >> 8 & 0xFF);
    }
}
