/*
 * Writes an int into a byte array in big-endian order, either all four bytes or only the low two,
 * starting at the given index.
 */
package com.renlavio.tools;

public class ByteArrayTools {

    public static void intToByteArrayFull(byte[] updata, int index, int value) {
        updata[index] = (byte) ((value >> 24) & 0x000000FF);
        updata[index + 1] = (byte) ((value >> 16) & 0x000000FF);
        updata[index + 2] = (byte) ((value >> 8) & 0x000000FF);
        updata[index + 3] = (byte) ((value) & 0x000000FF);
    }

    public static void intToByteArrayTwoByte(byte[] updata, int index, int value) {
        // For example, 0x12345678 stores 0x56 then 0x78, dropping the upper two bytes.
        updata[index] = (byte) ((value >> 8) & 0x000000FF);
        updata[index + 1] = (byte) ((value) & 0x000000FF);
    }
}
