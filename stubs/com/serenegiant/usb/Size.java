package com.serenegiant.usb;

/**
 * Stand-in for the UVC library's Size: one frame size a UVC device reports for a frame format
 * (0 YUYV, 1 MJPEG).
 */
public class Size {
    public int type;
    public int width;
    public int height;

    public Size(final int type, final int width, final int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
