package com.renlavio.tools;

public class BuffSizeCalculator {


    public static int calculator(int width, int height, int pixelFormat) {
        // only 4:2:0 formats (12 bits per pixel) are supported
        if (pixelFormat != 17 && pixelFormat != 19 && pixelFormat != 21 && pixelFormat != 842094169) {
            return -1;
        }
        // Example: 640x480 needs 640 * 480 * 3 / 2 = 460800 bytes.
        return width * height * 3 / 2;
    }

}
