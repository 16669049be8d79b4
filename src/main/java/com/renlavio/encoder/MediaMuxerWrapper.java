package com.renlavio.encoder;

public class MediaMuxerWrapper {
    // Finished by the issue "Recording".
    public static String getRecordingFilePath() {
        return null;
    }
}
