/*
 * Computes the byte size of a raw frame buffer for the four YUV 4:2:0 formats it accepts, and
 * returns -1 for any other format.
 */
package com.renlavio.tools;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

public class BuffSizeCalculator {


    public static int calculator(int width, int height, int pixelFormat) {
        // only 4:2:0 formats (12 bits per pixel) are supported
        if (pixelFormat != ImageFormat.NV21 && pixelFormat != CodecCapabilities.COLOR_FormatYUV420Planar
                && pixelFormat != CodecCapabilities.COLOR_FormatYUV420SemiPlanar && pixelFormat != ImageFormat.YV12) {
            return -1;
        }
        // For example, 640 by 480 gives 640 * 480 * 3 / 2 = 460800 bytes.
        return width * height * 3 / 2;
    }

}
