/*
 * Drives MainActivity under Robolectric with native graphics through CameraSupport: every test
 * starts the screen and plugs a UVC device, then works a control through its button or dialog, and
 * most read a saved still back as pixels. The helpers chroma, where, tint and bar turn a still
 * into a colour strength, a bounding box or the share of a colour bar that has one colour, so each
 * check holds wherever the pattern's moving bar happens to be. The screen, the handler's static
 * camera thread and MainActivity's static preview and capture sizes outlive a single test, so
 * tearDown closes the screen and waits for the camera to close before the next test runs. Several
 * checks read private state by reflection, such as the thread's mLocation and MainActivity's
 * GetAllParam.
 */
package com.renlavio.clonervision;

import static com.renlavio.clonervision.CameraSupport.app;
import static com.renlavio.clonervision.CameraSupport.awaitFrames;
import static com.renlavio.clonervision.CameraSupport.camera;
import static com.renlavio.clonervision.CameraSupport.device;
import static com.renlavio.clonervision.CameraSupport.idle;
import static com.renlavio.clonervision.CameraSupport.plug;
import static com.renlavio.clonervision.CameraSupport.snapshot;
import static com.renlavio.clonervision.CameraSupport.start;
import static com.renlavio.clonervision.CameraSupport.unplug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.renlavio.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The USB camera as a user meets it on the main screen: plugging and unplugging, stills, and the
 * picture controls, each checked in the next still; then the rules of the size choice and the och
 * tip. Stills of the moving test pattern are read where it is known whatever the moving bar does:
 * colours it never has, in the grey ramp of its lowest third, or most of a colour bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CameraTest {
    /**
     * The snapshot test asserts that stills are W by H. RAMP is 720 * 2 / 3 = 480: rows from 480
     * down hold the grey ramp, where where(still, 0) looks for colour, and rows above it hold the
     * colour bars that bar() samples.
     */
    private static final int W = 1280, H = 720, RAMP = H * 2 / 3;
    /**
     * ORANGE is the pen colour at palette index 40. LOGO is the fill of the logo image written in
     * the watermark test, so where() can find the logo's pixels by exact match.
     */
    private static final int ORANGE = Color.rgb(255, 128, 0), LOGO = Color.rgb(200, 100, 50);

    /** The host's geocoder, knowing one address. */
    @Implements(Geocoder.class)
    public static class OttawaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CANADA);
            address.setCountryName("Canada");
            address.setAdminArea("Ontario");
            address.setLocality("Ottawa");
            return Collections.singletonList(address);
        }
    }

    /** Started, a device plugged in and previewing, stills saved as PNG (CapturePicture's index 1). */
    private static MainActivity previewing() throws Exception {
        // The format is set on the shared application object after plugging. PNG is lossless, so
        // the exact pixel values that where() and bar() compare with == survive in the file.
        MainActivity main = start();
        plug(device());
        app().iSnapShotFormat = 1;
        return main;
    }

    private static Bitmap still(MainActivity main) throws Exception {
        // snapshot first waits for two more frames, so any setting made before this call shows in
        // the decoded bitmap.
        return BitmapFactory.decodeFile(snapshot(main).getPath());
    }

    /** A sub-button of the effect menu: 0 pen, 1 effects, 2 watermark, 3 brightness. */
    private static Dialog effectMenu(MainActivity main, int item) {
        // idle(0) runs the work the click posts to the main looper, so the dialog exists before
        // getLatestDialog is read.
        main.leftLowerMenu.getSubActionItems().get(item).view.performClick();
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // The latest alert dialog must be the list just opened; an older one would take the click
        // instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Taps a swatch of the colour picker; the palettes' index 7 is red, 19 blue, 40 orange. */
    private static void pickColour(int index) {
        // The picker dialog's view holds the swatch grid as its first child, and index counts
        // swatches inside that grid.
        ViewGroup frame = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ViewGroup) frame.getChildAt(0)).getChildAt(index).performClick();
    }

    /** Picks index in the latest number picker dialog and saves. */
    private static void pickNumber(int index) {
        // The picker's value is only taken when button1 is pressed, so setValue alone changes
        // nothing.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(index);
        picker.findViewById(R.id.button1).performClick();
    }

    /** The display draws the window (the pen board hands its strokes over when drawn). */
    private static void display(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is thrown away; only the draw pass matters, because the board's strokes reach
        // the still only once the window has been drawn.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void stroke(View view, float x1, float x2, float y) {
        // One horizontal stroke from x1 to x2 at height y, in the view's own coordinates; all
        // three events share time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y, 0));
    }

    private static int chroma(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // Returns 0 for any grey, including white, black and the ramp. Pure red gives 255, and
        // (115, 109, 109) gives 6.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }

    /** The box of the pixels of this colour, or with colour in the grey ramp when colour is 0. */
    private static Rect where(Bitmap still, int colour) {
        // Assumes a W by H still. When colour is 0, the index starts at RAMP * W so the coloured
        // bars are skipped, and a pixel counts once its chroma is above 60. Rect.union sets an
        // empty box to the first 1x1 rect it gets, for example (10, 500, 11, 501), so the box
        // stays empty when nothing matches.
        int[] pixels = new int[W * H];
        still.getPixels(pixels, 0, W, 0, 0, W, H);
        Rect box = new Rect();
        for (int i = colour == 0 ? RAMP * W : 0; i < pixels.length; i++) {
            if (colour == 0 ? chroma(pixels[i]) > 60 : pixels[i] == colour) box.union(i % W, i / W, i % W + 1, i / W + 1);
        }
        return box;
    }

    /** The most colour in the box. */
    private static int tint(Bitmap still, Rect box) {
        // Red drawn at 50 % over a grey g gives about ((255 + g) / 2) - (g / 2) = 128, whatever g
        // is; the tests rely on this with a tolerance of 8.
        int most = 0;
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) most = Math.max(most, chroma(still.getPixel(x, y)));
        }
        return most;
    }

    /** The share of colour bar n (0 white, 1 yellow, 2 cyan, 3 green, 4 magenta, 5 red, 6 blue) that has this colour. */
    private static float bar(Bitmap still, int n, int colour) {
        // Bar n runs from n * W / 7 to (n + 1) * W / 7, sampled 2 px in from each edge, on every
        // second column and every fourth row above RAMP. For red (n = 5) that is x from 916 up to
        // but not including 1095. Tests ask for more than 0.6, so the part the moving bar covers
        // does not matter.
        int matches = 0, count = 0;
        for (int y = 0; y < RAMP; y += 4) {
            for (int x = n * W / 7 + 2; x < (n + 1) * W / 7 - 2; x += 2, count++) {
                if (still.getPixel(x, y) == colour) matches++;
            }
        }
        return matches / (float) count;
    }

    /** The width of the ink of the text at the watermark's size. */
    private static int textWidth(String text) {
        // 720 / 20 gives a 36 px text size. getTextBounds measures the ink, not the advance width,
        // which is what where() finds in the still.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(H / 20f);
        Rect ink = new Rect();
        paint.getTextBounds(text, 0, text.length(), ink);
        return ink.width();
    }

    @After
    public void tearDown() throws Exception {
        // The static camera thread would otherwise still be open when the next test's
        // CameraSupport.camera() reads it.
        CameraSupport.stop();
    }

    // ---- jobs

    @Test
    public void plugStartsPreviewTapTogglesControlsUnplugStops() throws Exception {
        MainActivity main = start();
        View help = main.findViewById(R.id.helptip), controls = main.findViewById(R.id.playercontrols);
        // A second of main-looper time passes with no device plugged in before the help tip is
        // checked.
        idle(1000);
        assertEquals(View.VISIBLE, help.getVisibility());

        UsbDevice device = device();
        plug(device);
        // Frames passing through the processing show that the preview really runs, not just that
        // it was started.
        awaitFrames(1);
        assertTrue(main.getCameraHandler().isPreviewing());
        // "Grabber" is the product name that device() reports.
        assertEquals("Grabber", app().VideoDeviceName);
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Each tap on the preview toggles the player controls; idle(500) lets the change be
        // applied.
        main.findViewById(R.id.camera_view).performClick();
        idle(500);
        assertEquals(View.GONE, controls.getVisibility());
        main.findViewById(R.id.camera_view).performClick();
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // unplug waits up to five seconds for the camera to close before the asserts read it.
        unplug(device);
        assertNull(camera());
        assertFalse(main.getCameraHandler().isPreviewing());
        assertEquals(View.VISIBLE, help.getVisibility());
    }

    @Test
    public void leavingTheMainScreenRightAfterTheCameraConnectsReleasesIt() throws Exception {
        MainActivity main = start();
        plug(device());
        // SETTINGS within the second that onConnect's firmware check waits
        main.onSettingClicked(null);
        // The screen is paused and stopped while onConnect may still be waiting. idle(2000) runs
        // past that wait, and closed() then polls until the camera is released.
        CameraSupport.leave();
        idle(2000);
        CameraSupport.closed();
        assertNull(camera());
    }

    @Test
    public void trialDeviceInTheBlackListPastItsCountDoesNotPreviewAndSaysWhy() throws Exception {
        MainActivity main = start();
        // The used count equals the rule's Trigerthreshold of 3.
        app().iUsedCount = 3;
        // VendorId 4660 and ProductId 22136 are 0x1234 and 0x5678 written in decimal, the ids that
        // device() gives, so the rule matches the plugged device.
        BlackList.UpdateBlackList(main, "[{\"Mask\":3,\"VendorId\":4660,\"ProductId\":22136,\"Action\":2,\"Trigerthreshold\":3,\"Title\":\"Trial\"}]");
        UsbDevice device = device();
        // plugged in again, it is still refused
        for (int i = 0; i < 2; i++) {
            // Without the reset, the second pass could read the first pass's dialog and pass even
            // if no new refusal were shown.
            ShadowAlertDialog.reset();
            plug(device);
            idle(1000);
            // The expected message is the two strings joined around the used count, 3.
            assertEquals(main.getString(R.string.limit_trial_count) + 3 + main.getString(R.string.continue_purchase_product),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertFalse(main.getCameraHandler().isPreviewing());
            unplug(device);
        }
    }

    @Test
    public void snapshotSavesTheStillInTheFormatCapturePictureSetsToTheFileList() throws Exception {
        MainActivity main = start();
        plug(device());
        // With inJustDecodeBounds, only the header is read, which fills in the MIME type and the
        // size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        File jpeg = snapshot(main);
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "RenlaVio/snap"), jpeg.getParentFile());
        assertTrue(jpeg.getName().endsWith(".jpg"));
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(W, options.outWidth);
        assertEquals(H, options.outHeight);
        assertEquals(1, app().FilesList.get(0).getType());

        // CapturePicture is built only to call its format handler. The choice is stored on the
        // shared application object, so MainActivity's next still uses it; choose(1) is PNG.
        Robolectric.buildActivity(CapturePicture.class).setup().get().OnChangeFormatClicked(null);
        choose(1);
        File png = snapshot(main);
        BitmapFactory.decodeFile(png.getPath(), options);
        assertTrue(png.getName().endsWith(".png"));
        assertEquals("image/png", options.outMimeType);

        // A still that cannot be written, its folder being a file, is not listed; the screen is
        // not held while it is waited for.
        File folder = png.getParentFile();
        // Emptying the folder and replacing it with a plain file makes the next still impossible
        // to write.
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        int count = app().FilesList.size();
        // idle moves only the looper's clock, so a wall-clock bound of 10 s catches the main
        // thread blocking on the camera thread's write.
        long began = System.currentTimeMillis();
        main.onStaticSnapShotClicked(null);
        idle(60000);
        assertTrue(System.currentTimeMillis() - began < 10000);
        assertEquals(count, app().FilesList.size());
    }

    @Test
    public void brightnessContrastSaturationDialogMovesTheCameraValues() throws Exception {
        MainActivity main = previewing();
        Dialog dialog = effectMenu(main, 3);
        SeekBar brightness = dialog.findViewById(R.id.brightnessbar), contrast = dialog.findViewById(R.id.contrastbar),
                saturation = dialog.findViewById(R.id.saturationbar);
        // The camera's 50, as the bar reads it: progress + 1
        assertEquals(49, brightness.getProgress());
        brightness.setProgress(79);
        contrast.setProgress(74);
        saturation.setProgress(0);
        // The values reach the camera while the bars move; no button is pressed.
        assertEquals(80, camera().getBrightness());
        assertEquals(75, camera().getContrast());
        assertEquals(1, camera().getSaturation());
        // red: saturation 1 gives (79, 75, 75), contrast 75 and brightness 80 then (115, 109, 109)
        assertTrue(bar(still(main), 5, Color.rgb(115, 109, 109)) > 0.6f);
    }

    @Test
    public void effectsDialogSetsTheEffect() throws Exception {
        MainActivity main = previewing();
        // The negative effect is stored as index 6.
        effectMenu(main, 1).findViewById(R.id.negative).performClick();
        assertEquals(6, app().iEffectIndex);
        Bitmap still = still(main);
        // Inversion turns the white bar black and the blue bar yellow.
        assertTrue(bar(still, 0, Color.BLACK) > 0.6f);
        assertTrue(bar(still, 6, Color.YELLOW) > 0.6f);
    }

    @Test
    public void watermarkChooserAndSettings() throws Exception {
        MainActivity main = previewing();
        effectMenu(main, 2).findViewById(R.id.textmark).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.position).performClick();
        // Position item 2 and number-picker index 4 give the bottom-left, 50 % placement that the
        // later comment reads.
        choose(2);
        settings.findViewById(R.id.transparency).performClick();
        pickNumber(4);
        EditText text = settings.findViewById(R.id.watertext);
        text.setText("Hello");
        // The typed text is taken on the DONE action.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settings.findViewById(R.id.color).performClick();
        pickColour(7);
        settings.findViewById(R.id.watermarkok).performClick();
        // "Hello" in red at 50 %, bottom left
        Bitmap still = still(main);
        Rect box = where(still, 0);
        // H / 40 is an 18 px margin. The left edge is expected at 18 and the bottom near 702; the
        // bottom gets 12 px of slack because the text's ink can sit above the margin.
        assertEquals(H / 40, box.left, 3);
        assertEquals(H - H / 40, box.bottom, 12);
        assertEquals(textWidth("Hello"), box.width(), 2);
        assertEquals(128, tint(still, box), 8);

        // An image picked through the image chooser, fitted in a quarter of the frame
        File logo = new File(Environment.getExternalStorageDirectory(), "logo.png");
        try (FileOutputStream stream = new FileOutputStream(logo)) {
            Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            image.eraseColor(LOGO);
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        effectMenu(main, 2).findViewById(R.id.imagemark).performClick();
        settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.transparency).performClick();
        pickNumber(9);
        settings.findViewById(R.id.watermarkimage).performClick();
        // The chooser's result is handed back directly, the way a picked file would arrive.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        assertEquals(logo.getPath(), app().iWaterMarkImage);
        settings.findViewById(R.id.watermarkok).performClick();
        // A quarter of 1280 is 320, so 64x32 scales by 5 to 320x160. At the same bottom-left
        // margin it lands at (18, 542, 338, 702).
        assertEquals(new Rect(H / 40, H - H / 40 - 160, H / 40 + 320, H - H / 40), where(still(main), LOGO));
    }

    @Test
    @Config(shadows = OttawaGeocoder.class)
    public void locationWatermarkNamesTheRegionAndCity() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.42);
        location.setLongitude(-75.69);
        LocationManager locations = app().getSystemService(LocationManager.class);
        // Every provider gets the fix, so it is found whichever provider the screen asks.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, location);
        MainActivity main = start();
        // Position 3 puts the text on the right, so its right edge is expected at 1280 - 18 =
        // 1262.
        app().iWaterMarkPosition = 3;
        plug(device());
        app().iSnapShotFormat = 1;
        // The location is looked up half a second after the preview starts.
        located();

        effectMenu(main, 2).findViewById(R.id.gpsmark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watermarkok).performClick();
        Rect box = where(still(main), 0);
        assertEquals(W - H / 40, box.right, 3);
        assertEquals(textWidth("Ontario Ottawa"), box.width(), 2);
    }

    @Test
    @Config(shadows = OttawaGeocoder.class)
    public void withNoKnownLocationTheFirstFixNamesTheRegionAndCity() throws Exception {
        start();
        plug(device());
        LocationManager locations = app().getSystemService(LocationManager.class);
        String asked = null;
        // Polls for up to about three seconds of real time until some provider has a listener,
        // then sends the fix to that provider.
        for (int i = 0; asked == null && i < 300; i++) {
            Thread.sleep(10);
            for (String provider : locations.getAllProviders()) {
                if (!shadowOf(locations).getLocationUpdateListeners(provider).isEmpty()) asked = provider;
            }
        }
        assertTrue("no location updates asked for", asked != null);
        Location location = new Location(asked);
        location.setLatitude(45.42);
        location.setLongitude(-75.69);
        shadowOf(locations).simulateLocation(location);
        // idle(0) delivers the simulated fix on the main looper.
        idle(0);
        assertEquals("Ontario Ottawa", located());
    }

    /** Waits until the camera's watermark names a place, and returns it. */
    private static Object located() throws InterruptedException {
        // Polls for up to five seconds and returns whatever mLocation holds at the end, so a
        // failed assert in the caller shows the last value.
        Object thread = ReflectionHelpers.getStaticField(UVCCameraHandler.class, "thread");
        for (int i = 0; !"Ontario Ottawa".equals(ReflectionHelpers.getField(thread, "mLocation")) && i < 500; i++) Thread.sleep(10);
        return ReflectionHelpers.getField(thread, "mLocation");
    }

    @Test
    public void penDrawsInItsColourAndSizeClearsAndCloses() throws Exception {
        MainActivity main = previewing();
        // The returned dialog is ignored; this item opens the pen board instead.
        effectMenu(main, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.penlayout).getVisibility());
        main.onPenColorClicked(null);
        pickColour(40);
        main.onPenSizeClicked(null);
        // The line's thickness in the still is later compared with 20 view pixels times the
        // still-to-preview scale.
        ShadowDialog.getLatestDialog().findViewById(R.id.pensize10).performClick();
        // The board covers the preview; the still is that much larger.
        Rect preview = ((com.renlavio.widget.UVCCameraTextureView) main.findViewById(R.id.camera_view)).GetPreviewViewSize();
        // If the preview were 800 px wide, scale would be 1280 / 800 = 1.6.
        float scale = W / (float) preview.width();
        // In still pixels the stroke should run from 128 to 1152 at height 540.
        stroke(main.myDrawView, preview.width() * 0.1f, preview.width() * 0.9f, preview.height() * 0.75f);
        display(main);
        Rect line = where(still(main), ORANGE);
        assertEquals(W * 0.1f, line.left, 3);
        assertEquals(W * 0.9f, line.right, 3);
        assertEquals(H * 0.75f, line.exactCenterY(), 3);
        assertEquals(20 * scale, line.height(), 4);

        main.onPenClearClicked(null);
        // The cleared board is drawn once more so the empty board is handed over before the still.
        display(main);
        assertTrue(where(still(main), ORANGE).isEmpty());

        // A fresh stroke is drawn and handed over; closing the pen must remove it from later
        // stills.
        stroke(main.myDrawView, 10, 100, 100);
        display(main);
        main.onPenCloseClicked(null);
        idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.penlayout).getVisibility());
        assertTrue(where(still(main), ORANGE).isEmpty());
    }

    @Test
    public void pipOptionsAndSwitch() throws Exception {
        // Registers a back-facing camera as id 0 and a front-facing one as id 1 for the host's
        // camera list.
        for (int face = 0; face < 2; face++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = face;
            ShadowCamera.addCameraInfo(face, info);
        }
        MainActivity main = previewing();
        main.findViewById(R.id.camerapip).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.cameraface).performClick();
        choose(0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        options.findViewById(R.id.camerares).performClick();
        choose(0);
        options.findViewById(R.id.cameraposition).performClick();
        choose(2);
        options.findViewById(R.id.cameraopacity).performClick();
        pickNumber(4);
        options.findViewById(R.id.enablechromakey).performClick();
        options.findViewById(R.id.chromakey).performClick();
        pickColour(19);
        options.findViewById(R.id.startpip).performClick();

        Camera camera = ReflectionHelpers.getField(main, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Resolution item 0 gives a preview 320 px wide.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        // A 320x240 NV21 frame, its left half blue (the chroma key), its right half red
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 320 * 240; i++) frame[i] = (byte) (i % 320 < 160 ? 29 : 76);
        for (int i = 320 * 240; i < frame.length; i += 2) {
            boolean left = (i - 320 * 240) % 320 < 160;
            frame[i] = (byte) (left ? 107 : 255);
            frame[i + 1] = (byte) (left ? 255 : 85);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // bottom left, a quarter of the width wide, only its red half shown, at 50 %
        Bitmap still = still(main);
        Rect box = where(still, 0);
        // The picture-in-picture is 320x240 at the 18 px margin with its blue half keyed out, so x
        // runs from 178 to 338. Its top at 702 - 240 = 462 is cut to 480 because where() starts at
        // RAMP.
        assertEquals(new Rect(H / 40 + 160, RAMP, H / 40 + 320, H - H / 40), box);
        assertEquals(128, tint(still, box), 8);

        // A second tap on the same button stops the camera and removes the overlay.
        main.findViewById(R.id.camerapip).performClick();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(where(still(main), 0).isEmpty());
    }

    // ---- rules

    @Test
    public void getAllParamTakesTheDeviceSizeNearestTheSetting() throws Exception {
        MainActivity main = previewing();
        // resolution index (iVideoRes, iShortVideoRes), mode, then the preview size and frame format chosen and the capture size
        int[][] cases = {
                {2, 0, 640, 480, 1, 720, 480},          // 720x480 is nearest 640x480 of the device's
                {0, 1, 1920, 1080, 1, 320, 240},        // short videos: the capture size of their own setting
                {2, 1, 640, 480, 1, 1280, 720},
        };
        for (int[] c : cases) {
            app().iVideoRes = c[0];
            app().iShortVideoRes = c[0];
            assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(main, "GetAllParam", ClassParameter.from(int.class, c[1])));
            String[] names = {"PREVIEW_WIDTH", "PREVIEW_HEIGHT", "PREVIEW_MODE", "CAPTURE_WIDTH", "CAPTURE_HEIGHT"};
            for (int i = 0; i < names.length; i++) {
                // GetAllParam writes its choice into MainActivity's statics, which are read back
                // by name.
                assertEquals(names[i] + " for " + c[0] + "/" + c[1], c[i + 2], (int) ReflectionHelpers.<Integer>getStaticField(MainActivity.class, names[i]));
            }
        }
    }

    @Test
    public void ochTipShowsForTheOwnDeviceFromTheThirdPollAndBlocksTheControls() throws Exception {
        MainActivity main = start();
        long start = System.currentTimeMillis();
        plug(device(7119, 11417, "Maker", "CA FLINT", "S1"));
        // The count is set on the open camera right after plugging.
        camera().setOchCount(5);
        View tip = main.findViewById(R.id.ochtip);
        // Polls for up to 15 seconds of real time, letting the main looper run between polls.
        for (int i = 0; tip.getVisibility() != View.VISIBLE && i < 150; i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(View.VISIBLE, tip.getVisibility());
        // polled every 3 s, the first two polls after the preview starts ignored
        assertTrue(System.currentTimeMillis() - start > 6000);
        idle(500);
        // While the tip shows, the help tip and the player controls stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.helptip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.playercontrols).getVisibility());
        // Tapping the preview, which otherwise toggles the controls, does not bring them back.
        main.findViewById(R.id.camera_view).performClick();
        idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.playercontrols).getVisibility());
        tip.performClick();
        // Tapping the tip opens the Browser screen on a page whose url contains och_resolve.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").contains("och_resolve"));

        // A count of -1 should hide the tip within about five seconds.
        camera().setOchCount(-1);
        for (int i = 0; tip.getVisibility() == View.VISIBLE && i < 50; i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(View.GONE, tip.getVisibility());
    }
}
