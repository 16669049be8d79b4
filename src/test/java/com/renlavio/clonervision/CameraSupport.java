package com.renlavio.clonervision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the main screen with the USB camera stand-in plugged in, as a user meets it:
 * start() the screen, plug() a device, press controls, snapshot() a still of the processed frame.
 */
public final class CameraSupport {
    private static ActivityController<MainActivity> controller;

    private CameraSupport() {
    }

    public static GlobalValue app() {
        return (GlobalValue) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts MainActivity with storage mounted, every permission it asks for granted and the
     * settings loaded, as the splash screen leaves them.
     */
    public static MainActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Utils.LoadSettings(app(), app());
        return main();
    }

    /** Starts MainActivity as it is; stop() closes it. */
    public static MainActivity main() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Stops the screen start() started, as Android does when another screen covers it. */
    public static void leave() {
        controller.pause().stop();
        controller = null;
    }

    /** Closes the screen start() started and waits until its camera is closed; for a test's @After. */
    public static void stop() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        closed();
    }

    /** A UVC device (class 239, subclass 2) as Android reports it. */
    public static UsbDevice device(int vendorId, int productId, String manufacturer, String product, final String serial) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 239, 2, 1, manufacturer, product,
                "1.00", new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    public static UsbDevice device() {
        return device(0x1234, 0x5678, "Maker", "Grabber", "S1");
    }

    /**
     * Plugs the device in with permission to use it granted; a UVC device then connects on the USB
     * monitor's thread and starts its preview.
     */
    public static void plug(UsbDevice device) {
        shadowOf(app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(100);
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            USBMonitor monitor = activity instanceof MainActivity ? ((MainActivity) activity).getUSBMonitor() : null;
            if (monitor != null) {
                // Waits until the monitor's thread has run onConnect
                shadowOf(ReflectionHelpers.<Handler>getField(monitor, "mAsyncHandler").getLooper()).idle();
            }
        }
        idle(100);
    }

    /** Unplugs the device and waits until its camera has been closed. */
    public static void unplug(UsbDevice device) throws InterruptedException {
        shadowOf(app().getSystemService(UsbManager.class)).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(100);
        closed();
    }

    /** Waits until the camera has been closed. */
    public static void closed() throws InterruptedException {
        for (int i = 0; camera() != null && i < 500; i++) Thread.sleep(10);
    }

    /** Lets time pass on the main looper, running what is due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The open camera device stand-in, or null. */
    public static UVCCamera camera() {
        Object thread = ReflectionHelpers.getStaticField(UVCCameraHandler.class, "thread");
        return thread == null ? null : (UVCCamera) ReflectionHelpers.getField(thread, "mUVCCamera");
    }

    /**
     * Waits until the previewing camera has sent n more frames through the frame processing, so a
     * setting made before shows in the latest frame once n is 2. Only this camera's frames count.
     */
    public static void awaitFrames(int n) throws InterruptedException {
        UVCCamera camera = camera();
        assertTrue("no camera open", camera != null);
        // The preview's frame processing, once the preview has started
        IFrameCallback callback = null;
        for (int i = 0; (callback = ReflectionHelpers.getField(camera, "mFrameCallback")) == null && i < 1000; i++) Thread.sleep(10);
        Counter counter = callback instanceof Counter ? (Counter) callback : new Counter(callback);
        camera.setFrameCallback(counter);
        int target = counter.frames.get() + n;
        for (int i = 0; counter.frames.get() < target && i < 1000; i++) Thread.sleep(10);
        assertTrue("no frames", counter.frames.get() >= target);
    }

    /**
     * Presses the snapshot button once the settings made so far show, and returns the still once
     * it is in the file list.
     */
    public static File snapshot(MainActivity main) throws InterruptedException {
        awaitFrames(2);
        int count = app().FilesList.size();
        main.onStaticSnapShotClicked(null);
        idle(300);
        // The file is looked for every 100 ms until the camera's thread has written it
        for (int i = 0; app().FilesList.size() == count && i < 500; i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertEquals(count + 1, app().FilesList.size());
        Files still = app().FilesList.get(0);
        return new File(still.getPath() + still.getName());
    }

    private static final class Counter implements IFrameCallback {
        private final IFrameCallback mCallback;
        private final AtomicInteger frames = new AtomicInteger();

        Counter(IFrameCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onFrame(ByteBuffer frame) {
            mCallback.onFrame(frame);
            frames.incrementAndGet();
        }
    }
}
