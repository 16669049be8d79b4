package com.renlavio.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.renlavio.clonervision.GlobalValue;
import com.renlavio.core.RtmpSender;
import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.GifEncoder;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.encoder.MediaVideoEncoder;
import com.renlavio.widget.CameraViewInterface;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Runs a UVC camera on its own thread. Opening, closing, starting the preview and taking stills
 * are messages handled on that thread; the settings of the frame processing (video effect,
 * picture-in-picture, watermark, pen strokes) take effect from the next frame.
 */
public abstract class AbstractUVCCameraHandler extends Handler {
    private static final String TAG = "AbstractUVCCameraHandler";

    private static final int MSG_OPEN = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_PREVIEW_START = 2;
    private static final int MSG_CAPTURE_STILL = 3;
    private static final int MSG_RELEASE = 4;

    // Control ids of getValue and setValue
    private static final int BRIGHTNESS = 0x80000001;
    private static final int CONTRAST = 0x80000002;
    private static final int SATURATION = 0x80000008;

    private final CameraThread mThread;

    /**
     * Built by CameraThread on its own thread, whose Looper then runs this handler.
     */
    protected AbstractUVCCameraHandler(final CameraThread thread) {
        super(Looper.myLooper());
        mThread = thread;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_OPEN:
                mThread.handleOpen((USBMonitor.UsbControlBlock) msg.obj);
                break;
            case MSG_CLOSE:
                mThread.handleClose();
                break;
            case MSG_PREVIEW_START:
                mThread.handleStartPreview((Surface) msg.obj);
                break;
            case MSG_CAPTURE_STILL:
                mThread.handleCaptureStill(msg.arg1, (String) msg.obj);
                break;
            case MSG_RELEASE:
                mThread.handleClose();
                Looper.myLooper().quit();
                break;
        }
    }

    public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        sendMessage(obtainMessage(MSG_OPEN, ctrlBlock));
    }

    public void close() {
        sendEmptyMessage(MSG_CLOSE);
    }

    /**
     * Closes the camera and ends the camera thread; the handler takes no more messages.
     */
    public void release() {
        sendEmptyMessage(MSG_RELEASE);
    }

    /**
     * surface: the android.view.Surface the frames are drawn on.
     */
    public void startPreview(Object surface) {
        sendMessage(obtainMessage(MSG_PREVIEW_START, surface));
    }

    public boolean isOpened() {
        return mThread.isCameraOpened();
    }

    public boolean isPreviewing() {
        return mThread.mIsPreviewing;
    }

    /**
     * Saves the latest processed frame under RenlaVio/snap, named by the time.
     */
    public void captureStill(int format) {
        final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
        captureStill(format, new File(Environment.getExternalStorageDirectory(), "RenlaVio/snap/" + name + (format == 0 ? ".jpg" : ".png")).getAbsolutePath());
    }

    /**
     * Saves the latest processed frame to path: format 0 as JPEG, any other as PNG.
     */
    public void captureStill(int format, String path) {
        sendMessage(obtainMessage(MSG_CAPTURE_STILL, format, 0, path));
    }

    public int getValue(final int flag) {
        final UVCCamera camera = mThread.mUVCCamera;
        if (camera == null) {
            return 0;
        }
        switch (flag) {
            case BRIGHTNESS:
                return camera.getBrightness();
            case CONTRAST:
                return camera.getContrast();
            case SATURATION:
                return camera.getSaturation();
        }
        return 0;
    }

    public void setValue(final int flag, final int value) {
        final UVCCamera camera = mThread.mUVCCamera;
        if (camera == null) {
            return;
        }
        switch (flag) {
            case BRIGHTNESS:
                camera.setBrightness(value);
                break;
            case CONTRAST:
                camera.setContrast(value);
                break;
            case SATURATION:
                camera.setSaturation(value);
                break;
        }
    }

    public boolean isBrightnessCanAdjust() {
        final UVCCamera camera = mThread.mUVCCamera;
        return camera != null && camera.isBrightnessCanAdjust();
    }

    /**
     * 0 grey, 1 vertical flip, 2 horizontal flip, 3 nostalgic, 4 shade, 5 freezing, 6 negative,
     * 7 eclosion, 8 diffuse, 9 none.
     */
    public void setVideoEffect(int effect) {
        mThread.mEffect = effect;
    }

    /**
     * index: 0 text, 1 image file, 2 date and time, 3 location ("province city"), 4 none; alpha in
     * percent; position 0 top left, 1 top right, 2 bottom left, 3 bottom right; color ARGB.
     */
    public void setWaterMark(String province, String city, int index, int alpha, int position, int color, String text, String imagePath) {
        final CameraThread thread = mThread;
        thread.mLocation = province + " " + city;
        thread.mWaterMarkText = text;
        thread.mWaterMarkImage = index == 1 ? BitmapFactory.decodeFile(imagePath) : null;
        thread.mWaterMarkAlpha = alpha;
        thread.mWaterMarkPosition = position;
        thread.mWaterMarkColor = color;
        thread.mWaterMarkIndex = index;
    }

    /**
     * type 1 lays penBitMap (a Bitmap) over the whole frame; type 0 removes it.
     */
    public void setPenBitMap(Object penBitMap, int type) {
        mThread.mPenBitmap = type == 1 ? (Bitmap) penBitMap : null;
    }

    /**
     * 1 shows the phone camera's frames (setCameraData) as picture-in-picture, 0 hides them.
     */
    public void setPipSwitch(int pipSwitch) {
        mThread.mPipSwitch = pipSwitch;
        if (pipSwitch != 1) {
            mThread.mPipBitmap = null;
        }
    }

    /**
     * Takes a frame of the phone camera (NV21, width x height) for the picture-in-picture, with the
     * opacity and chroma key of the settings. Only the NV21 data and its size are used.
     */
    public void setCameraData(byte[] videoData, int width, int height, int index, int orientation, int channel, int bandwidthFactor, int dataType) {
        if (mThread.mPipSwitch != 1) {
            return;
        }
        final GlobalValue global = (GlobalValue) mThread.mParent.getApplication();
        final int alpha = global.iCameraAlpha * 255 / 100 << 24;
        final boolean chromaKey = global.iCameraEnableChromaKey == 1;
        final int keyRed = Color.red(global.iCameraChromaKey);
        final int keyGreen = Color.green(global.iCameraChromaKey);
        final int keyBlue = Color.blue(global.iCameraChromaKey);
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int luma = videoData[y * width + x] & 0xFF;
                final int chroma = width * height + (y >> 1) * width + (x & ~1);
                final int v = (videoData[chroma] & 0xFF) - 128;
                final int u = (videoData[chroma + 1] & 0xFF) - 128;
                final int red = clamp(luma + (359 * v >> 8));
                final int green = clamp(luma - (88 * u + 183 * v >> 8));
                final int blue = clamp(luma + (454 * u >> 8));
                // Pixels near the key colour are left transparent
                final int dr = red - keyRed, dg = green - keyGreen, db = blue - keyBlue;
                final boolean keyed = chromaKey && dr * dr + dg * dg + db * db < 120 * 120;
                pixels[y * width + x] = (keyed ? 0 : alpha) | red << 16 | green << 8 | blue;
            }
        }
        mThread.mPipBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Records the processed frames at the capture size, with sound when hasSound is 1, to a new
     * file (MediaMuxerWrapper.getRecordingFilePath).
     */
    public void startRecording(int hasSound) {
        final CameraThread thread = mThread;
        if (thread.mMuxer != null) {
            return;
        }
        try {
            final MediaMuxerWrapper muxer = new MediaMuxerWrapper();
            // The video bit rate is set in kbit/s
            final MediaVideoEncoder video = new MediaVideoEncoder(muxer, thread.mCaptureWidth, thread.mCaptureHeight, thread.mVideoBitrate * 1000);
            final MediaAudioEncoder audio = hasSound == 1 ? new MediaAudioEncoder(muxer, thread.mAudioChannel, thread.mAudioSource, thread.mResultCallBack) : null;
            // While live the encoders' output is also streamed (at their 30 frames/s and 44.1 kHz);
            // live save option 1 ("no") drops the file
            if (thread.mLiveUrl != null) {
                final RtmpSender sender = new RtmpSender(thread.mLiveListener);
                sender.setMetaData(thread.mCaptureWidth, thread.mCaptureHeight, 30, thread.mVideoBitrate * 1000,
                        audio == null ? 0 : 44100, audio == null ? 0 : thread.mAudioChannel == 1 ? 1 : 2);
                sender.start(thread.mLiveUrl, thread.mLiveStream);
                video.setOutputListener(liveOutput(sender));
                if (audio != null) {
                    audio.setOutputListener(liveOutput(sender));
                }
                thread.mRtmpSender = sender;
            }
            thread.mDropRecording = thread.mLiveUrl != null && thread.mLiveSaveOption == 1;
            muxer.startRecording();
            thread.mVideoEncoder = video;
            thread.mMuxer = muxer;
        } catch (final IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns once the file is complete; a live stream ends with it.
     */
    public void stopRecording() {
        StopLive();
        final MediaMuxerWrapper muxer = mThread.mMuxer;
        mThread.mVideoEncoder = null;
        mThread.mMuxer = null;
        if (muxer != null) {
            muxer.stopRecording();
            if (mThread.mDropRecording) {
                new File(MediaMuxerWrapper.getRecordingFilePath()).delete();
            }
        }
    }

    public boolean isRecording() {
        return mThread.mMuxer != null;
    }

    /**
     * An animated GIF of the processed frames at width x height (see GifEncoder), until stopGif.
     */
    public void startGif(int width, int height, String path) {
        try {
            mThread.mGifEncoder = new GifEncoder(path, width, height);
        } catch (final IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns once the file is complete.
     */
    public void stopGif() {
        final GifEncoder encoder = mThread.mGifEncoder;
        mThread.mGifEncoder = null;
        if (encoder != null) {
            encoder.finish();
        }
    }

    /**
     * The next startRecording also publishes to url + stream. The sender reports from its own
     * threads; listener gets the results on the main thread.
     */
    public void StartLive(String url, String stream, final RESConnectionListener listener) {
        final Handler main = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                if (msg.what == 0) {
                    listener.onOpenConnectionResult(msg.arg1);
                } else if (msg.what == 1) {
                    listener.onWriteError(msg.arg1);
                } else {
                    listener.onCloseConnectionResult(msg.arg1);
                }
                return true;
            }
        });
        mThread.mLiveStream = stream;
        mThread.mLiveListener = new RESConnectionListener() {
            @Override
            public void onOpenConnectionResult(final int result) {
                main.obtainMessage(0, result, 0).sendToTarget();
            }

            @Override
            public void onWriteError(final int errno) {
                main.obtainMessage(1, errno, 0).sendToTarget();
            }

            @Override
            public void onCloseConnectionResult(final int result) {
                main.obtainMessage(2, result, 0).sendToTarget();
            }
        };
        mThread.mLiveUrl = url;
    }

    /**
     * Ends the stream; the recording goes on until stopRecording.
     */
    public void StopLive() {
        final RtmpSender sender = mThread.mRtmpSender;
        mThread.mLiveUrl = null;
        mThread.mRtmpSender = null;
        if (sender != null) {
            sender.stop();
        }
    }

    /**
     * Streams what the encoders give: the codec config (csd-0, then csd-1 for H.264, of the output
     * format, or a config buffer), then each frame with its time in ms.
     */
    private static MediaEncoder.OutputListener liveOutput(final RtmpSender sender) {
        return new MediaEncoder.OutputListener() {
            @Override
            public void onOutputFormat(final MediaEncoder encoder, final MediaFormat format) {
                final ByteArrayOutputStream csd = new ByteArrayOutputStream();
                for (final String key : new String[]{"csd-0", "csd-1"}) {
                    final ByteBuffer buffer = format.containsKey(key) ? format.getByteBuffer(key).duplicate() : ByteBuffer.allocate(0);
                    final byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    csd.write(bytes, 0, bytes.length);
                }
                if (csd.size() > 0) {
                    sendConfig(encoder, csd.toByteArray());
                }
            }

            @Override
            public void onEncodedData(final MediaEncoder encoder, final ByteBuffer data, final MediaCodec.BufferInfo info) {
                final byte[] bytes = new byte[info.size];
                data.get(bytes);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    sendConfig(encoder, bytes);
                } else if (bytes.length > 0 && encoder instanceof MediaVideoEncoder) {
                    sender.sendVideo(bytes, info.presentationTimeUs / 1000, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                } else if (bytes.length > 0) {
                    sender.sendAudio(bytes, info.presentationTimeUs / 1000);
                }
            }

            private void sendConfig(final MediaEncoder encoder, final byte[] csd) {
                if (encoder instanceof MediaVideoEncoder) {
                    sender.sendVideoConfig(csd);
                } else {
                    sender.sendAudioConfig(csd);
                }
            }
        };
    }

    private static int clamp(final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * A width x height box in corner position (0 top left, 1 top right, 2 bottom left, 3 bottom
     * right) of a frameWidth x frameHeight frame.
     */
    private static Rect place(final int position, final int frameWidth, final int frameHeight, final int width, final int height) {
        final int margin = frameHeight / 40;
        final int left = position % 2 == 0 ? margin : frameWidth - margin - width;
        final int top = position < 2 ? margin : frameHeight - margin - height;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * The thread the camera is opened, closed and started on. Frames arrive on the camera's own
     * frame thread, which processes and shows them (see mFrameCallback).
     */
    public static final class CameraThread extends Thread {
        private final Object mSync = new Object();
        private final Class<? extends AbstractUVCCameraHandler> mHandlerClass;
        private final Activity mParent;
        private AbstractUVCCameraHandler mHandler;
        volatile UVCCamera mUVCCamera;      // package-visible so a test can reach the device
        private volatile boolean mIsPreviewing;

        // Capture parameters, named by what MainActivity passes (see SetCaptureParam)
        private volatile int mPreviewWidth;
        private volatile int mPreviewHeight;
        private volatile int mPreviewMode;
        private int mVideoBitrate;
        private int mCaptureWidth;
        private int mCaptureHeight;
        private int mAudioChannel;
        private int mAudioWhileRec;
        private int mAudioSource;
        private int mLiveSaveOption;
        // The live target of StartLive, its sender while recording, and whether the file is dropped
        private volatile String mLiveUrl;
        private String mLiveStream;
        private RESConnectionListener mLiveListener;
        private volatile RtmpSender mRtmpSender;
        private volatile boolean mDropRecording;
        private MediaAudioEncoder.ResultCallBack mResultCallBack;
        private volatile int mAudioPlayBack;

        // Recording and GIF, fed by onProcessedFrame; the sound played back while recording
        private volatile MediaMuxerWrapper mMuxer;
        private volatile MediaVideoEncoder mVideoEncoder;
        private volatile GifEncoder mGifEncoder;
        private AudioTrack mAudioTrack;

        // Frame processing settings
        private volatile int mEffect = 9;
        private volatile int mPipSwitch;
        private volatile Bitmap mPipBitmap;
        private volatile int mWaterMarkIndex = 4;
        private volatile int mWaterMarkAlpha;
        private volatile int mWaterMarkPosition;
        private volatile int mWaterMarkColor;
        private volatile String mWaterMarkText;
        private volatile String mLocation;
        private volatile Bitmap mWaterMarkImage;
        private volatile Bitmap mPenBitmap;

        // Used on the frame thread; mFrame, the latest processed frame, is guarded by mSync
        private Surface mSurface;
        private int[] mPixels;
        private int[] mEffectPixels;
        private Bitmap mWork;
        private Bitmap mFrame;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random mRandom = new Random();

        public CameraThread(final Class<? extends AbstractUVCCameraHandler> clazz, final Activity parent, final CameraViewInterface cameraView,
                            final int videoSource, final int width, final int height, final int previewMode, final float maxFps,
                            final int captureWidth, final int captureHeight, final int audioChannel) {
            super("CameraThread");
            mHandlerClass = clazz;
            mParent = parent;
            mPreviewWidth = width;
            mPreviewHeight = height;
            mPreviewMode = previewMode;
            mCaptureWidth = captureWidth;
            mCaptureHeight = captureHeight;
            mAudioChannel = audioChannel;
        }

        /**
         * Waits until the thread has built its handler.
         */
        public AbstractUVCCameraHandler getHandler() {
            synchronized (mSync) {
                while (mHandler == null) {
                    try {
                        mSync.wait();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return mHandler;
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            final AbstractUVCCameraHandler handler;
            try {
                handler = mHandlerClass.getDeclaredConstructor(CameraThread.class).newInstance(this);
            } catch (final ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            synchronized (mSync) {
                mHandler = handler;
                mSync.notifyAll();
            }
            Looper.loop();
        }

        /**
         * Called with (PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,
         * iAudioChannel, iAudioWhileRec, PREVIEW_MODE, iAudioSource, dbcallback, iLiveSaveOption).
         * The preview size and mode (frame format) apply from the next startPreview.
         */
        public void SetCaptureParam(int previewWidth, int previewHeight, int videoBitrate, int captureWidth, int captureHeight, int audioChannel,
                                    int audioWhileRec, int previewMode, int audioSource, MediaAudioEncoder.ResultCallBack callback, int liveSaveOption) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mVideoBitrate = videoBitrate;
            mCaptureWidth = captureWidth;
            mCaptureHeight = captureHeight;
            mAudioChannel = audioChannel;
            mAudioWhileRec = audioWhileRec;
            mPreviewMode = previewMode;
            mAudioSource = audioSource;
            mResultCallBack = callback;
            mLiveSaveOption = liveSaveOption;
            // Hearing the sound while recording, until SetAudioPlayBack changes it
            mAudioPlayBack = audioWhileRec;
        }

        public void SetAudioPlayBack(int audioPlayBack) {
            mAudioPlayBack = audioPlayBack;
        }

        public boolean isCameraOpened() {
            return mUVCCamera != null;
        }

        /**
         * The sizes of the current preview mode (frame format).
         */
        public List<Size> getSupportedSizeList() {
            return getSupportedSizeList(mPreviewMode);
        }

        /**
         * null while no camera is open.
         */
        public List<Size> getSupportedSizeList(int frameFormat) {
            final UVCCamera camera = mUVCCamera;
            return camera != null ? camera.getSupportedSizeList(frameFormat) : null;
        }

        public int getOchCount() {
            final UVCCamera camera = mUVCCamera;
            return camera != null ? camera.getOchCount() : 0;
        }

        /**
         * The sound path of a recording: the audio encoder calls initProccesor when its capture
         * starts, processData with each buffer of 16-bit PCM it reads and releaseProcessor at the
         * end. While mAudioPlayBack is 1 the sound is played back, at a quarter of its level as
         * MainActivity plays it while previewing.
         */
        public void initProccesor() {
            final int channel = mAudioChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channel, AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(44100, channel, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }

        public void releaseProcessor() {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }

        /**
         * data: 16-bit little-endian PCM.
         */
        public void processData(byte[] data) {
            final short[] samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            processData(samples);
        }

        public void processData(short[] data) {
            if (mAudioTrack == null || mAudioPlayBack != 1) {
                return;
            }
            final ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (final short sample : data) {
                bytes.putShort((short) (sample >> 2));
            }
            mAudioTrack.write(bytes.array(), 0, bytes.position());
        }

        /**
         * A camera already open is replaced without a moment of none being open, as MainActivity
         * may be reading the supported sizes of the open one.
         */
        private void handleOpen(final USBMonitor.UsbControlBlock ctrlBlock) {
            final UVCCamera camera = new UVCCamera();
            camera.open(ctrlBlock);
            final UVCCamera previous = mUVCCamera;
            mUVCCamera = camera;
            mIsPreviewing = false;
            if (previous != null) {
                previous.close();
            }
        }

        private void handleClose() {
            final UVCCamera camera = mUVCCamera;
            if (camera != null) {
                camera.close();
                mUVCCamera = null;
            }
            mIsPreviewing = false;
        }

        private void handleStartPreview(final Surface surface) {
            final UVCCamera camera = mUVCCamera;
            if (camera == null) {
                return;
            }
            camera.stopPreview();
            mIsPreviewing = false;
            final int width = mPreviewWidth;
            final int height = mPreviewHeight;
            try {
                camera.setPreviewSize(width, height, mPreviewMode);
            } catch (final IllegalArgumentException e) {
                Log.w(TAG, e);
                return;
            }
            mSurface = surface;
            mPixels = new int[width * height];
            mEffectPixels = new int[width * height];
            mWork = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            synchronized (mSync) {
                mFrame = null;
            }
            camera.setFrameCallback(mFrameCallback);
            camera.startPreview();
            mIsPreviewing = true;
        }

        private void handleCaptureStill(final int format, final String path) {
            synchronized (mSync) {
                if (mFrame == null) {
                    return;
                }
                // Written aside and renamed, so the file appears only once complete
                final File temp = new File(path + ".tmp");
                temp.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(temp)) {
                    mFrame.compress(format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, os);
                } catch (final IOException e) {
                    Log.w(TAG, e);
                }
                temp.renameTo(new File(path));
            }
        }

        /**
         * Every frame of the camera, on its frame thread: the video effect, then the
         * picture-in-picture, the watermark and the pen strokes are laid on; the result is drawn on
         * the preview surface, handed to onProcessedFrame and kept as the latest frame.
         */
        private final IFrameCallback mFrameCallback = new IFrameCallback() {
            @Override
            public void onFrame(final ByteBuffer frame) {
                final int width = mWork.getWidth();
                final int height = mWork.getHeight();
                frame.asIntBuffer().get(mPixels);
                applyEffect(mEffect, width, height);
                mWork.setPixels(mPixels, 0, width, 0, 0, width, height);
                final Canvas canvas = new Canvas(mWork);
                final Bitmap pip = mPipBitmap;
                if (pip != null) {
                    canvas.drawBitmap(pip, null, place(((GlobalValue) mParent.getApplication()).iCameraPosition, width, height,
                            width / 4, width / 4 * pip.getHeight() / pip.getWidth()), null);
                }
                drawWaterMark(canvas, width, height);
                final Bitmap pen = mPenBitmap;
                if (pen != null) {
                    canvas.drawBitmap(pen, null, new Rect(0, 0, width, height), null);
                }
                try {
                    final Canvas surfaceCanvas = mSurface.lockCanvas(null);
                    surfaceCanvas.drawBitmap(mWork, null, new Rect(0, 0, surfaceCanvas.getWidth(), surfaceCanvas.getHeight()), null);
                    mSurface.unlockCanvasAndPost(surfaceCanvas);
                } catch (final RuntimeException e) {
                    // No surface to draw on (a host without a display): the frame is still processed
                }
                onProcessedFrame(mWork);
                synchronized (mSync) {
                    final Bitmap latest = mWork;
                    mWork = mFrame != null ? mFrame : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mFrame = latest;
                }
            }
        };

        /**
         * Gets every processed frame, as shown and as captureStill saves it, on the frame thread.
         * The bitmap is reused for a later frame once this returns.
         */
        private void onProcessedFrame(final Bitmap frame) {
            final MediaVideoEncoder video = mVideoEncoder;
            if (video != null) {
                video.frameAvailable(frame);
            }
            final GifEncoder gif = mGifEncoder;
            if (gif != null) {
                gif.frameAvailable(frame);
            }
        }

        private void applyEffect(final int effect, final int width, final int height) {
            final int[] pixels = mPixels;
            switch (effect) {
                case 1:     // vertical flip
                    for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
                        System.arraycopy(pixels, top * width, mEffectPixels, 0, width);
                        System.arraycopy(pixels, bottom * width, pixels, top * width, width);
                        System.arraycopy(mEffectPixels, 0, pixels, bottom * width, width);
                    }
                    return;
                case 2:     // horizontal flip
                    for (int y = 0; y < height; y++) {
                        for (int left = y * width, right = left + width - 1; left < right; left++, right--) {
                            final int pixel = pixels[left];
                            pixels[left] = pixels[right];
                            pixels[right] = pixel;
                        }
                    }
                    return;
                case 8:     // diffuse: each pixel takes the colour of a random one up to 4 pixels away
                    System.arraycopy(pixels, 0, mEffectPixels, 0, pixels.length);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            final int random = mRandom.nextInt();
                            final int fromX = Math.max(0, Math.min(width - 1, x + (random & 7) - 4));
                            final int fromY = Math.max(0, Math.min(height - 1, y + (random >> 3 & 7) - 4));
                            pixels[y * width + x] = mEffectPixels[fromY * width + fromX];
                        }
                    }
                    return;
                case 9:     // none
                    return;
            }
            final double centerX = width / 2.0;
            final double centerY = height / 2.0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final int pixel = pixels[y * width + x];
                    int red = pixel >> 16 & 0xFF;
                    int green = pixel >> 8 & 0xFF;
                    int blue = pixel & 0xFF;
                    // 0 at the centre, 1 on the largest ellipse in the frame, 2 in the corners
                    final double distance = (x - centerX) * (x - centerX) / (centerX * centerX) + (y - centerY) * (y - centerY) / (centerY * centerY);
                    switch (effect) {
                        case 0:     // grey
                            red = green = blue = (red * 77 + green * 150 + blue * 29) >> 8;
                            break;
                        case 3:     // nostalgic: sepia
                            final int sepiaRed = (red * 101 + green * 197 + blue * 48) >> 8;
                            final int sepiaGreen = (red * 89 + green * 176 + blue * 43) >> 8;
                            blue = (red * 70 + green * 137 + blue * 34) >> 8;
                            red = sepiaRed;
                            green = sepiaGreen;
                            break;
                        case 4:     // shade: darker towards the edges
                            final double shade = 1 - 0.35 * distance;
                            red *= shade;
                            green *= shade;
                            blue *= shade;
                            break;
                        case 5:     // freezing: cold blue tint
                            red = red * 3 / 4;
                            green = green * 7 / 8 + 16;
                            blue = blue / 2 + 128;
                            break;
                        case 6:     // negative
                            red = 255 - red;
                            green = 255 - green;
                            blue = 255 - blue;
                            break;
                        case 7:     // eclosion: fades to white outside an oval
                            final double white = Math.max(0, Math.min(1, (distance - 0.6) / 0.4));
                            red += (255 - red) * white;
                            green += (255 - green) * white;
                            blue += (255 - blue) * white;
                            break;
                    }
                    pixels[y * width + x] = 0xFF000000 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
                }
            }
        }

        private void drawWaterMark(final Canvas canvas, final int width, final int height) {
            final int index = mWaterMarkIndex;
            mPaint.setColor(mWaterMarkColor);
            mPaint.setAlpha(Color.alpha(mWaterMarkColor) * mWaterMarkAlpha / 100);
            if (index == 1) {
                final Bitmap image = mWaterMarkImage;
                if (image != null) {
                    // Fitted in a quarter of the frame's width and height
                    final float scale = Math.min(width / 4f / image.getWidth(), height / 4f / image.getHeight());
                    canvas.drawBitmap(image, null, place(mWaterMarkPosition, width, height,
                            (int) (image.getWidth() * scale), (int) (image.getHeight() * scale)), mPaint);
                }
                return;
            }
            final String text = index == 0 ? mWaterMarkText
                    : index == 2 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    : index == 3 ? mLocation : null;
            if (text == null) {
                return;
            }
            mPaint.setTextSize(height / 20f);
            final Paint.FontMetrics metrics = mPaint.getFontMetrics();
            final Rect box = place(mWaterMarkPosition, width, height, (int) mPaint.measureText(text), (int) (metrics.descent - metrics.ascent));
            canvas.drawText(text, box.left, box.top - metrics.ascent, mPaint);
        }
    }
}
