package com.renlavio.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 of the processed frames at the capture size: each frame is scaled on the camera's frame
 * thread and converted to YUV420 semi-planar (NV12) on the encoder's own thread. A frame arriving
 * while the previous one still waits replaces it.
 */
public class MediaVideoEncoder extends MediaEncoder {
    public static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;

    private final int mWidth;
    private final int mHeight;
    private final int[] mPixels;
    private final byte[] mYuv;
    private Bitmap mPending;
    private long mPendingTimeUs;

    /**
     * bitRate in bit/s; width and height even.
     */
    public MediaVideoEncoder(final MediaMuxerWrapper muxer, final int width, final int height, final int bitRate) throws IOException {
        super(muxer, format(width, height, bitRate), "MediaVideoEncoder");
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
        mYuv = new byte[width * height * 3 / 2];
    }

    private static MediaFormat format(final int width, final int height, final int bitRate) {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // One frame per input buffer
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2);
        return format;
    }

    /**
     * Takes a copy of the frame at the capture size; returns at once.
     */
    public void frameAvailable(final Bitmap frame) {
        Bitmap copy = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
        if (copy == frame) {
            copy = frame.copy(Bitmap.Config.ARGB_8888, false);
        }
        synchronized (this) {
            mPending = copy;
            mPendingTimeUs = presentationTimeUs();
            notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            final Bitmap frame;
            final long timeUs;
            synchronized (this) {
                while (mPending == null && !mRequestStop) {
                    try {
                        wait();
                    } catch (final InterruptedException e) {
                        mRequestStop = true;
                    }
                }
                if (mRequestStop) {
                    break;
                }
                frame = mPending;
                timeUs = mPendingTimeUs;
                mPending = null;
            }
            frame.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
            frame.recycle();
            toNV12(mPixels, mWidth, mHeight, mYuv);
            encode(ByteBuffer.wrap(mYuv), timeUs);
        }
        endOfStream();
    }

    /**
     * BT.601 limited range: the Y plane, then U and V interleaved for each 2x2 block (from its top
     * left pixel).
     */
    private static void toNV12(final int[] argb, final int width, final int height, final byte[] yuv) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int pixel = argb[y * width + x];
                final int r = pixel >> 16 & 0xFF;
                final int g = pixel >> 8 & 0xFF;
                final int b = pixel & 0xFF;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
