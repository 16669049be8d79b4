package com.renlavio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.renlavio.clonervision.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording: an .mp4 under RenlaVio/video named by Utils.GetFileNameString, muxed from the
 * encoders built on it. The muxer starts once every encoder has given its track.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";
    private static volatile String sRecordingFilePath;

    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<MediaEncoder>();
    private int mTrackCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper() throws IOException {
        final File dir = new File(Environment.getExternalStorageDirectory(), "RenlaVio/video");
        dir.mkdirs();
        final String path = new File(dir, Utils.GetFileNameString()).getAbsolutePath();
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        sRecordingFilePath = path;
    }

    /**
     * The file of the running or the last recording; null before any.
     */
    public static String getRecordingFilePath() {
        return sRecordingFilePath;
    }

    synchronized void addEncoder(final MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public void startRecording() {
        for (final MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    /**
     * Returns once the encoders have ended and the file is complete.
     */
    public void stopRecording() {
        for (final MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
        try {
            for (final MediaEncoder encoder : mEncoders) {
                encoder.join();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            try {
                if (mIsStarted) {
                    mMediaMuxer.stop();
                }
            } catch (final RuntimeException e) {
                Log.w(TAG, e);
            }
            mIsStarted = false;
            mMediaMuxer.release();
        }
    }

    /**
     * Adds the encoder's track, then waits until every encoder has added its own and the muxer has
     * started (or the encoder is asked to stop).
     */
    synchronized int addTrack(final MediaEncoder encoder, final MediaFormat format) {
        final int track = mMediaMuxer.addTrack(format);
        if (++mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        try {
            while (!mIsStarted && !encoder.isStopRequested()) {
                wait(100);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return track;
    }

    synchronized void writeSampleData(final int track, final ByteBuffer data, final MediaCodec.BufferInfo info) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(track, data, info);
        }
    }
}
