package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the UVC library's frame callback: gets every frame the camera sends while it
 * previews, on the camera's own frame thread. The buffer holds width*height pixels of the preview
 * size, each a 32-bit ARGB int (big-endian), and is refilled with the next frame after onFrame
 * returns.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
