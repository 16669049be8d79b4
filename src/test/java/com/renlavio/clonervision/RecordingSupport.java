package com.renlavio.clonervision;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.renlavio.encoder.MediaVideoEncoder;
import com.renlavio.usbcameracommon.UVCCameraHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.VendorServer;

/**
 * The host's side of the recording tests: the device as a new user has it (storage mounted with
 * room, permissions granted, the vendor's server stood in), a microphone giving a square wave of
 * a set amplitude in real time, the camera stand-in plugged in. Robolectric's codecs pass their
 * input through; the video one is given input buffers of a frame (KEY_MAX_INPUT_SIZE, as a real
 * codec's are), the audio one keeps its 512-byte buffers, so PCM goes in in pieces.
 */
class RecordingSupport {
    static final int SAMPLE_RATE = 44100;
    /** Luma (BT.601, 16..235) of the stand-in camera's seven colour bars, white to blue. */
    static final int[] BAR_LUMA = {235, 210, 169, 144, 107, 82, 41};

    /** The microphone's square wave: +amplitude, -amplitude, ... */
    static volatile short amplitude = 1036;

    static GlobalValue app;
    private static ActivityController<MainActivity> controller;

    static void setUp(File folder) throws Exception {
        Files.write(new File(folder, "blacklist.json").toPath(), "[]".getBytes("UTF-8"));
        System.setProperty("vendor.server", VendorServer.start(folder));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        room(1000000);
        app = (GlobalValue) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // As SplashScreen does before the main screen
        Utils.LoadSettings(app, app);
        app.iVideoRes = 2;
        app.iShortVideoRes = 0;
        ShadowMediaCodec.addEncoder(MediaVideoEncoder.MIME_TYPE, passThrough(720 * 480 * 3 / 2));
        amplitude = 1036;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                return realTime(size);
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                ByteBuffer samples = buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) {
                    samples.putShort((short) (i % 2 == 0 ? amplitude : -amplitude));
                }
                return realTime(size / 2) * 2;
            }
        });
    }

    /** Reading samples takes as long as they last (mono). */
    private static int realTime(int samples) {
        try {
            Thread.sleep(samples * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return samples;
    }

    private static ShadowMediaCodec.CodecConfig passThrough(int bufferSize) {
        return new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in));
    }

    /** Free space on the external storage, in KB. */
    static void room(int kb) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, kb / 4, kb / 4);
    }

    /** Leaves the main screen as Android would, which stops what it runs. */
    static void tearDown() throws InterruptedException {
        if (controller != null && controller.get().isFinishing()) {
            // It destroyed itself to start again (onCameraMuteClicked): its preview's sound ends
            // as at onStop
            ReflectionHelpers.setField(controller.get(), "mIsPreviewing", false);
        } else if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = null;
        CameraSupport.closed();
        deleteAll(new File(Environment.getExternalStorageDirectory(), "RenlaVio"));
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }

    /** The main screen, started as the splash starts it, with the camera plugged and previewing. */
    static MainActivity startWithCamera() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        CameraSupport.plug(CameraSupport.device(4660, 22136, "Maker", "Grabber", "S1"));
        // Previewing, and the microphone taken by the preview's AudioThread (bHasSound 1)
        await(() -> handler(main).isPreviewing() && (int) ReflectionHelpers.getField(main, "bHasSound") == 1, 10000);
        pause(500);
        return main;
    }

    static UVCCameraHandler handler(MainActivity main) {
        return ReflectionHelpers.getField(main, "mCameraHandler");
    }

    /** Lets real threads run for ms while the main looper delivers what they post. */
    static void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Pauses until condition holds, at most ms; returns whether it holds. */
    static boolean await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            pause(20);
        }
        return true;
    }

    /** Waits for the recording timer to show a second, so RecordCountThread is counting. */
    static void awaitTimer(MainActivity main) throws Exception {
        TextView time = main.findViewById(R.id.recordtime);
        assertTrue(await(() -> !time.getText().toString().equals(Utils.SecondToTimeString(0)), 5000));
    }

    /** Waits for a new alert (not the one given) and returns it. */
    static AlertDialog awaitAlert(AlertDialog previous) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the finished-file dialog (play, share, delete). */
    static Dialog awaitFinishedDialog(long ms) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.deletebutton) != null, ms);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the alert's button; the dialog handles it on the main looper. */
    static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence message(AlertDialog alert) {
        return shadowOf(alert).getMessage();
    }

    /**
     * Rows of the colour bars at width width in the bytes: places where the seven bars' centres
     * have their luma (a Y row of NV12 at that width).
     */
    static int barRows(byte[] bytes, int width) {
        int rows = 0;
        for (int p = 0; p + width <= bytes.length; p++) {
            boolean match = true;
            for (int k = 0; k < 7 && match; k++) {
                match = Math.abs((bytes[p + (2 * k + 1) * width / 14] & 0xFF) - BAR_LUMA[k]) <= 2;
            }
            if (match) {
                rows++;
                p += width - 1;
            }
        }
        return rows;
    }

    /** Whether the bytes hold n samples of the square wave of amplitude a, 16-bit little-endian. */
    static boolean holdsSquareWave(byte[] bytes, int a, int n) {
        byte[] wave = new byte[n * 2];
        ByteBuffer b = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) b.putShort((short) (i % 2 == 0 ? a : -a));
        outer:
        for (int p = 0; p + wave.length <= bytes.length; p++) {
            for (int i = 0; i < wave.length; i++) {
                if (bytes[p + i] != wave[i]) continue outer;
            }
            return true;
        }
        return false;
    }
}
