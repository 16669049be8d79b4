package com.renlavio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder run on a thread of its own (see run in the subclasses), its output written
 * to the MediaMuxerWrapper's file and handed to an OutputListener when one is set.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    private static final long TIMEOUT_US = 10000;

    /**
     * Gets the encoder's output on the encoder thread as it is muxed: the output format first (on a
     * device it carries the codec config, csd-0 and for H.264 csd-1), then every encoded buffer,
     * codec config buffers (BUFFER_FLAG_CODEC_CONFIG) included, key frames flagged
     * BUFFER_FLAG_KEY_FRAME, the time in info.presentationTimeUs. data holds the info.size bytes
     * from its position and is valid only during the call.
     */
    public interface OutputListener {
        void onOutputFormat(MediaEncoder encoder, MediaFormat format);

        void onEncodedData(MediaEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaCodec mMediaCodec;
    protected volatile boolean mRequestStop;
    private final Thread mThread;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private volatile OutputListener mListener;
    private int mTrackIndex = -1;
    private boolean mEnded;
    private long mStartNanos;

    /**
     * Configures and starts the codec; encoding starts with the muxer's startRecording.
     */
    protected MediaEncoder(final MediaMuxerWrapper muxer, final MediaFormat format, final String name) throws java.io.IOException {
        mMuxer = muxer;
        mMediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mThread = new Thread(this, name);
        muxer.addEncoder(this);
    }

    /**
     * Set it before the recording starts to get the output format.
     */
    public void setOutputListener(final OutputListener listener) {
        mListener = listener;
    }

    void startRecording() {
        mStartNanos = System.nanoTime();
        mThread.start();
    }

    void stopRecording() {
        mRequestStop = true;
        synchronized (this) {
            notifyAll();
        }
    }

    boolean isStopRequested() {
        return mRequestStop;
    }

    void join() throws InterruptedException {
        mThread.join();
    }

    /**
     * Microseconds since the recording started.
     */
    protected long presentationTimeUs() {
        return (System.nanoTime() - mStartNanos) / 1000;
    }

    /**
     * Queues data at timeUs: an input buffer of a real codec holds a whole frame (the subclasses set
     * KEY_MAX_INPUT_SIZE); data that does not fit, as PCM may, goes on in the next ones.
     */
    protected void encode(final ByteBuffer data, final long timeUs) {
        while (data.hasRemaining()) {
            final int index = dequeueInput();
            final ByteBuffer input = mMediaCodec.getInputBuffer(index);
            final int size = Math.min(input.remaining(), data.remaining());
            final ByteBuffer piece = data.duplicate();
            piece.limit(piece.position() + size);
            input.put(piece);
            data.position(data.position() + size);
            mMediaCodec.queueInputBuffer(index, 0, size, timeUs, 0);
            drain(0);
        }
    }

    /**
     * Signals the end of the stream, takes the rest of the output and releases the codec.
     */
    protected void endOfStream() {
        try {
            mMediaCodec.queueInputBuffer(dequeueInput(), 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            for (int i = 0; !mEnded && i < 100; i++) {
                drain(TIMEOUT_US);
            }
            mMediaCodec.stop();
        } catch (final RuntimeException e) {
            Log.w(TAG, e);
        }
        mMediaCodec.release();
    }

    private int dequeueInput() {
        int index;
        while ((index = mMediaCodec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(0);
        }
        return index;
    }

    /**
     * Takes what output the codec has: the output format becomes the muxer's track, the buffers its
     * samples. Waits up to timeoutUs for each.
     */
    private void drain(final long timeoutUs) {
        int index;
        while (!mEnded && (index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            final OutputListener listener = mListener;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = mMediaCodec.getOutputFormat();
                if (listener != null) {
                    listener.onOutputFormat(this, format);
                }
                mTrackIndex = mMuxer.addTrack(this, format);
            } else if (index >= 0) {
                final ByteBuffer data = mMediaCodec.getOutputBuffer(index);
                data.limit(mBufferInfo.offset + mBufferInfo.size).position(mBufferInfo.offset);
                if (listener != null) {
                    listener.onEncodedData(this, data.duplicate(), mBufferInfo);
                }
                // The muxer has the codec config from the output format
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEnded = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                mMediaCodec.releaseOutputBuffer(index, false);
            }
        }
    }
}
