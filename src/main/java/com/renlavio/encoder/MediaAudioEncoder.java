package com.renlavio.encoder;

public class MediaAudioEncoder {

    /**
     * Receives the audio level while recording.
     */
    public interface ResultCallBack {
        void callback(int result);
    }

    public static void waitthreadterminate() {
        // Finished by the issue "Recording"
    }
}
