package com.renlavio.core.listener;

/**
 * Results of the live stream connection, reported by the RTMP sender.
 */
public interface RESConnectionListener {
    void onOpenConnectionResult(int result);

    void onWriteError(int errno);

    void onCloseConnectionResult(int result);
}
