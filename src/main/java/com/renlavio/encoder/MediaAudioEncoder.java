package com.renlavio.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.renlavio.usbcameracommon.UVCCameraHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * AAC of the sound captured with AudioRecord: 16-bit PCM at 44.1 kHz from the microphone (audio
 * source 0) or the camcorder one (any other), mono for audio channel 1, else stereo. Each buffer
 * read gives its sound level to the ResultCallBack and a copy of it to
 * UVCCameraHandler.processData, between initProccesor at the start of the capture and
 * releaseProcessor at its end.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";
    public static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 128000;
    private static final int SAMPLES_PER_FRAME = 1024;  // per channel: one AAC frame
    private static final Object sSync = new Object();
    private static int sCapturing;  // captures whose AudioRecord is not yet released

    /**
     * Receives the sound level while recording, 0..100 (see level).
     */
    public interface ResultCallBack {
        void callback(int result);
    }

    private final int mChannelCount;
    private final int mAudioSource;
    private final ResultCallBack mCallBack;

    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final int audioChannel, final int audioSource, final ResultCallBack callback) throws IOException {
        super(muxer, format(audioChannel == 1 ? 1 : 2), "MediaAudioEncoder");
        mChannelCount = audioChannel == 1 ? 1 : 2;
        mAudioSource = audioSource;
        mCallBack = callback;
    }

    private static MediaFormat format(final int channelCount) {
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * channelCount * 2);
        return format;
    }

    /**
     * Returns once no capture holds the microphone any more.
     */
    public static void waitthreadterminate() {
        synchronized (sSync) {
            while (sCapturing > 0) {
                try {
                    sSync.wait();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The sound level of length samples: their RMS in dB of full scale, mapped linearly from -60 dB
     * (and below, silence included) to 0 up to 0 dB to 100, rounded. -30 dB gives 50.
     */
    private static int level(final short[] samples, final int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) samples[i] * samples[i];
        }
        final double db = 20 * Math.log10(Math.sqrt(sum / length) / 32768);
        return (int) Math.round(Math.max(0, Math.min(100, (db + 60) * 100 / 60)));
    }

    @Override
    void startRecording() {
        synchronized (sSync) {
            sCapturing++;
        }
        super.startRecording();
    }

    @Override
    public void run() {
        final int channelMask = mChannelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        final short[] pcm = new short[SAMPLES_PER_FRAME * mChannelCount];
        final ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
        UVCCameraHandler.initProccesor();
        AudioRecord record = null;
        try {
            record = new AudioRecord(mAudioSource == 0 ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT), pcm.length * 8));
            record.startRecording();
            // Times follow the samples read
            for (long frames = 0; !mRequestStop; ) {
                final int read = record.read(pcm, 0, pcm.length);
                if (read < 0) {
                    break;
                }
                if (mCallBack != null && read > 0) {
                    mCallBack.callback(level(pcm, read));
                }
                UVCCameraHandler.processData(Arrays.copyOf(pcm, read));
                bytes.clear();
                bytes.asShortBuffer().put(pcm, 0, read);
                bytes.limit(read * 2);
                encode(bytes, frames * 1000000 / SAMPLE_RATE);
                frames += read / mChannelCount;
            }
            record.stop();
        } catch (final RuntimeException e) {
            Log.w(TAG, e);
        } finally {
            if (record != null) {
                record.release();
            }
            UVCCameraHandler.releaseProcessor();
            synchronized (sSync) {
                sCapturing--;
                sSync.notifyAll();
            }
        }
        endOfStream();
    }
}
