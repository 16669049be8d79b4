package com.serenegiant.usb;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the UVC library's UVCCamera, which drives a USB video-class device through native
 * code. This one plays the device itself: it reports fixed frame sizes per frame format, holds its
 * brightness, contrast and saturation controls (applied to its picture) and its och count, and
 * while previewing sends a moving test pattern at the chosen size to the frame callback, about 30
 * frames a second on its own thread: colour bars over a grey ramp, crossed by an inverted bar that
 * moves every frame.
 */
public class UVCCamera {
    private static final int[] BARS = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF};

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth;
    private int mHeight;
    private volatile IFrameCallback mFrameCallback;
    private volatile Thread mPreviewThread;
    private int mBrightness = 50;
    private int mContrast = 50;
    private int mSaturation = 50;
    private boolean mBrightnessCanAdjust = true;
    private int mOchCount;

    public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    public void close() {
        stopPreview();
        mCtrlBlock = null;
    }

    /**
     * frameFormat 1 is MJPEG, anything else YUYV.
     */
    public List<Size> getSupportedSizeList(final int frameFormat) {
        if (frameFormat == 1) {
            return Arrays.asList(new Size(1, 1920, 1080), new Size(1, 1280, 720), new Size(1, 640, 480));
        }
        return Arrays.asList(new Size(0, 640, 480), new Size(0, 320, 240));
    }

    public void setPreviewSize(final int width, final int height, final int frameFormat) {
        for (final Size size : getSupportedSizeList(frameFormat)) {
            if (size.width == width && size.height == height) {
                mWidth = width;
                mHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height + ", frame format " + frameFormat);
    }

    public void setFrameCallback(final IFrameCallback callback) {
        mFrameCallback = callback;
    }

    public void startPreview() {
        if (mCtrlBlock == null || mPreviewThread != null) {
            return;
        }
        mPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int width = mWidth;
                final int height = mHeight;
                final ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 4);
                final IntBuffer pixels = frame.asIntBuffer();
                final int[] bars = new int[width];
                final int[] ramp = new int[width];
                for (int n = 0; mPreviewThread == Thread.currentThread(); n++) {
                    final long start = System.currentTimeMillis();
                    final int barLeft = n * (width / 64) % width;
                    for (int x = 0; x < width; x++) {
                        final int invert = (x - barLeft + width) % width < width / 32 ? 0xFFFFFF : 0;
                        bars[x] = adjust(BARS[x * BARS.length / width] ^ invert);
                        ramp[x] = adjust((0xFF000000 | x * 255 / (width - 1) * 0x010101) ^ invert);
                    }
                    pixels.clear();
                    for (int y = 0; y < height; y++) {
                        pixels.put(y < height * 2 / 3 ? bars : ramp);
                    }
                    frame.clear();
                    final IFrameCallback callback = mFrameCallback;
                    if (callback != null) {
                        callback.onFrame(frame);
                    }
                    try {
                        Thread.sleep(Math.max(1, 33 - (System.currentTimeMillis() - start)));
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCCamera");
        mPreviewThread.start();
    }

    /**
     * Returns once the frame thread has ended, so no frame arrives after it.
     */
    public void stopPreview() {
        final Thread thread = mPreviewThread;
        mPreviewThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The device's own picture processing: saturation moves each channel away from the pixel's grey
     * level, contrast away from mid grey, brightness shifts it; 50 leaves a control neutral.
     */
    private int adjust(final int color) {
        final int luma = ((color >> 16 & 0xFF) * 77 + (color >> 8 & 0xFF) * 150 + (color & 0xFF) * 29) >> 8;
        int result = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int saturated = luma + ((color >> shift & 0xFF) - luma) * mSaturation / 50;
            final int level = 128 + (saturated - 128) * mContrast / 50 + (mBrightness - 50) * 2;
            result |= Math.max(0, Math.min(255, level)) << shift;
        }
        return result;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public void setBrightness(final int brightness) {
        mBrightness = brightness;
    }

    public int getContrast() {
        return mContrast;
    }

    public void setContrast(final int contrast) {
        mContrast = contrast;
    }

    public int getSaturation() {
        return mSaturation;
    }

    public void setSaturation(final int saturation) {
        mSaturation = saturation;
    }

    public boolean isBrightnessCanAdjust() {
        return mBrightnessCanAdjust;
    }

    /** Puts the device in the state where its picture controls cannot be changed (or back). */
    public void setBrightnessCanAdjust(final boolean canAdjust) {
        mBrightnessCanAdjust = canAdjust;
    }

    public int getOchCount() {
        return mOchCount;
    }

    /** Puts the device in the state where it reports this och count. */
    public void setOchCount(final int ochCount) {
        mOchCount = ochCount;
    }
}
