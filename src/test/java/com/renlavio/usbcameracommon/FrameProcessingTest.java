package com.renlavio.usbcameracommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.renlavio.clonervision.CameraSupport;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The frame processing rules on a known frame: the camera is opened and its preview started, then
 * the device stops sending, and each test hands the processing a frame of its own and reads the
 * still it saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameProcessingTest {
    private static final int W = 320, H = 240, MARGIN = H / 40;
    // Quadrants of the known frame: top left, top right, bottom left, bottom right
    private static final int A = Color.rgb(200, 100, 50), B = Color.rgb(20, 40, 60), C = Color.rgb(60, 180, 90), D = Color.rgb(240, 220, 10);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UVCCameraHandler handler;
    private IFrameCallback processing;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbDevice device = CameraSupport.device();
        handler = UVCCameraHandler.createHandler(activity, null, 1, W, H, 0, W, H, 1);
        handler.open(ReflectionHelpers.callConstructor(USBMonitor.UsbControlBlock.class,
                from(UsbManager.class, activity.getSystemService(UsbManager.class)), from(UsbDevice.class, device)));
        handler.startPreview(new Surface(new SurfaceTexture(false)));
        for (int i = 0; !handler.isPreviewing() && i < 500; i++) Thread.sleep(10);
        UVCCameraHandler.thread.mUVCCamera.stopPreview();
        processing = ReflectionHelpers.getField(UVCCameraHandler.thread, "mFrameCallback");
    }

    @After
    public void tearDown() throws Exception {
        handler.release();
        CameraSupport.closed();
    }

    /** Processes one frame, quadrant colours given or all black, and returns the still of it. */
    private Bitmap still(int... quadrants) throws Exception {
        ByteBuffer frame = ByteBuffer.allocateDirect(W * H * 4);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                frame.putInt(quadrants.length == 0 ? Color.BLACK : quadrants[(y < H / 2 ? 0 : 2) + (x < W / 2 ? 0 : 1)]);
            }
        }
        frame.clear();
        processing.onFrame(frame);
        File file = new File(folder.getRoot(), System.nanoTime() + ".png");
        handler.captureStill(1, file.getPath());
        for (int i = 0; !file.exists() && i < 500; i++) Thread.sleep(10);
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** The box of the pixels that are not black. */
    private static Rect marks(Bitmap still) {
        Rect box = new Rect(W, H, 0, 0);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if ((still.getPixel(x, y) & 0xFFFFFF) != 0) box.union(x, y, x + 1, y + 1);
            }
        }
        return box;
    }

    private static float textWidth(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(H / 20f);
        return paint.measureText(text);
    }

    @Test
    public void eachEffectOnAKnownFrame() throws Exception {
        // effect, x, y, the colour expected there
        int[][] cases = {
                {9, 10, 10, A},
                {0, 10, 10, Color.rgb(124, 124, 124)},          // grey: (77 R + 150 G + 29 B) / 256
                {1, 10, 10, C},                                  // vertical flip
                {2, 10, 10, B},                                  // horizontal flip
                {3, 10, 10, Color.rgb(165, 146, 114)},           // nostalgic: sepia
                {4, 0, 0, Color.rgb(60, 30, 15)},                // shade: 30 % in the corners
                {4, W / 2, H / 2, D},                            //   none at the centre
                {5, 10, 10, Color.rgb(150, 103, 153)},           // freezing: 3/4 R, 7/8 G + 16, B / 2 + 128
                {7, 0, 0, Color.WHITE},                          // eclosion: white in the corners
                {7, W / 2, H / 2, D},                            //   untouched at the centre
                {8, W / 4, H / 4, A},                            // diffuse: far from an edge nothing moves
        };
        for (int[] c : cases) {
            handler.setVideoEffect(c[0]);
            assertEquals("effect " + c[0], Integer.toHexString(c[3]), Integer.toHexString(still(A, B, C, D).getPixel(c[1], c[2])));
        }
        // Diffuse takes pixels from up to 4 away: the last column of A gets some of B.
        handler.setVideoEffect(8);
        Bitmap diffused = still(A, B, C, D);
        int fromB = 0;
        for (int y = 0; y < H / 2 - 4; y++) {
            int pixel = diffused.getPixel(W / 2 - 1, y);
            assertTrue(pixel == A || pixel == B);
            if (pixel == B) fromB++;
        }
        assertTrue(fromB > 0 && fromB < H / 2 - 4);
    }

    @Test
    public void watermarkAtTheTopAndOfEachKind() throws Exception {
        // The bottom corners are in CameraTest
        handler.setWaterMark("", "", 0, 100, 0, Color.WHITE, "Mark", null);
        Rect box = marks(still());
        assertTrue(box.toString(), box.left - MARGIN >= -1 && box.left - MARGIN <= 2 && box.top - MARGIN >= 0 && box.top - MARGIN <= 4);
        assertEquals(textWidth("Mark"), box.width(), 2);
        // The date and time, none
        handler.setWaterMark("Ontario", "Ottawa", 2, 100, 0, Color.WHITE, "Mark", null);
        assertEquals(textWidth(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())), marks(still()).width(), 2);
        handler.setWaterMark("Ontario", "Ottawa", 4, 100, 0, Color.WHITE, "Mark", null);
        assertTrue(marks(still()).isEmpty());
    }
}
