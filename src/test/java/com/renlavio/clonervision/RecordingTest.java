/*
 * Drives recording, short video, GIF and sound end to end on the main screen with the camera
 * plugged in through RecordingSupport, then checks the rules that stop or filter recordings, the
 * GIF encoder's exact output and the audio level. Because the codecs pass their input through,
 * each written file holds the frames' raw NV12 and the microphone's PCM. barRows and
 * holdsSquareWave look for those directly in the bytes. Before each test RecordingSupport.setUp
 * prepares storage, permissions, codecs and the microphone. After it, tearDown stops the screen
 * and deletes the RenlaVio folder, so no files carry over to the next test.
 */
package com.renlavio.clonervision;

import static com.renlavio.clonervision.RecordingSupport.app;
import static com.renlavio.clonervision.RecordingSupport.await;
import static com.renlavio.clonervision.RecordingSupport.awaitAlert;
import static com.renlavio.clonervision.RecordingSupport.awaitFinishedDialog;
import static com.renlavio.clonervision.RecordingSupport.awaitTimer;
import static com.renlavio.clonervision.RecordingSupport.barRows;
import static com.renlavio.clonervision.RecordingSupport.handler;
import static com.renlavio.clonervision.RecordingSupport.holdsSquareWave;
import static com.renlavio.clonervision.RecordingSupport.message;
import static com.renlavio.clonervision.RecordingSupport.pause;
import static com.renlavio.clonervision.RecordingSupport.press;
import static com.renlavio.clonervision.RecordingSupport.startWithCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.renlavio.encoder.GifEncoder;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Recording, short video, GIF and sound as a user has them on the main screen with the camera
 * stand-in plugged in (see RecordingSupport); then their rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    /**
     * A fresh directory for each test, given to RecordingSupport.setUp for its blacklist file and
     * server.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Sets up storage, permissions, codecs and the microphone before any test builds the
        // screen.
        RecordingSupport.setUp(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Stops the screen and deletes its files so the next test starts empty.
        RecordingSupport.tearDown();
    }

    /** Taps the picture, the ready button and the ready menu's item: 0 record, 2 share. */
    private static void readyMenu(MainActivity main, int item) {
        // The picture is tapped before the ready button, and the menu item is then clicked by its
        // index among the sub-action items.
        main.findViewById(R.id.camera_view).performClick();
        main.readyButton.performClick();
        main.rightLowerMenu.getSubActionItems().get(item).view.performClick();
    }

    /**
     * Finds the application's list entry by file name alone; null means the file is not listed.
     */
    private static Files listed(File file) {
        for (Files entry : app.FilesList) {
            if (entry.getName().equals(file.getName())) return entry;
        }
        return null;
    }

    // ---- jobs

    @Test
    public void recordFromReadyMenu() throws Exception {
        // With audio on while recording, starting a recording first shows the noise warning, which
        // must be accepted.
        app.iAudioWhileRec = 1;
        MainActivity main = startWithCamera();
        readyMenu(main, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.there_noise_recorded), message(warning));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertTrue(handler(main).isRecording());
        // The recording goes into a folder named video, under a name of HCWH, fourteen digits and
        // .mp4.
        File file = new File(MediaMuxerWrapper.getRecordingFilePath());
        assertEquals("video", file.getParentFile().getName());
        assertTrue(file.getName().matches("HCWH\\d{14}\\.mp4"));
        // Waits for the timer to count, then records one more second of frames.
        awaitTimer(main);
        pause(1000);
        // Settings and files are refused while recording
        main.onSettingClicked(null);
        main.onFilesClicked(null);
        // Neither refused action starts an activity; each one only shows the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.cannot_operation_recording), ShadowToast.getTextOfLatestToast());

        View stop = main.findViewById(R.id.stopbutton);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertFalse(handler(main).isRecording());
        Dialog finished = awaitFinishedDialog(2000);
        // At least 50 KB, the size below which a file is not listed, as filesUnder50KBAreNotListed
        // checks.
        assertTrue(file.length() >= 50 * 1024);
        assertNotNull(listed(file));
        // Under the pass-through codec the file holds the frames' NV12 at 720x480 and the sound
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // More than 100 luma rows of the colour bars at 720 wide, and 512 samples of the plus or
        // minus 1036 wave in a row.
        assertTrue(barRows(bytes, 720) > 100);
        assertTrue(holdsSquareWave(bytes, 1036, 512));

        // Play opens the file with a video view intent, share opens a chooser, and delete removes
        // both the file and its list entry.
        finished.findViewById(R.id.playbutton).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        finished.findViewById(R.id.sharebutton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        finished.findViewById(R.id.deletebutton).performClick();
        assertFalse(file.exists());
        assertNull(listed(file));
    }

    @Test
    public void shortVideoFromShareMenu() throws Exception {
        // With a duration of 3 seconds, one second in the progress reads 1/3, that is 33, and 2
        // seconds are left.
        app.iShortVideoDuration = 3;
        MainActivity main = startWithCamera();
        readyMenu(main, 2);
        // Item 0 of the share dialog is the short video and item 1 the GIF.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(handler(main).isRecording());
        File file = new File(MediaMuxerWrapper.getRecordingFilePath());
        NumberProgressBar progress = main.findViewById(R.id.gifprogress);
        TextView left = main.findViewById(R.id.reclefttime);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(await(() -> progress.getProgress() == 33 && left.getText().toString().equals("2"), 3000));

        // The short video stops by itself; its finished dialog must appear within 8 seconds.
        awaitFinishedDialog(8000);
        assertFalse(handler(main).isRecording());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(file.length() >= 50 * 1024);
        assertNotNull(listed(file));
        // At the short video's size, 320x240
        assertTrue(barRows(java.nio.file.Files.readAllBytes(file.toPath()), 320) > 100);
    }

    @Test
    public void gifFromShareMenu() throws Exception {
        // Resolution 0 gives frames 320 by 240, and 3 seconds at 10 frames a second gives about 30
        // frames.
        app.iGifDuration = 3;
        app.iGifRes = 0;
        MainActivity main = startWithCamera();
        readyMenu(main, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        NumberProgressBar progress = main.findViewById(R.id.gifprogress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(await(() -> progress.getProgress() > 0, 3000));

        awaitFinishedDialog(8000);
        // The GIF's path is its entry's path joined directly with its name.
        Files entry = app.FilesList.get(0);
        assertTrue(entry.getName().endsWith(".gif"));
        File file = new File(entry.getPath() + entry.getName());
        assertEquals("gif", file.getParentFile().getName());
        assertTrue(file.length() >= 50 * 1024);
        // 10 frames a second of the camera's picture at 320x240
        List<BufferedImage> frames = readGif(file, null);
        // The 20 to 33 range allows for timing around the expected 30 frames.
        assertTrue(frames.size() + " frames", frames.size() >= 20 && frames.size() <= 33);
        BufferedImage first = frames.get(0);
        assertEquals(320, first.getWidth());
        assertEquals(240, first.getHeight());
        // The bars' RGB from white to blue, sampled at each bar's centre on row 60; for example k
        // is 0 at x 22 and k is 6 at x 297. One mismatch is allowed.
        int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF};
        int matching = 0;
        for (int k = 0; k < 7; k++) {
            if ((first.getRGB((2 * k + 1) * 320 / 14, 60) & 0xFFFFFF) == bars[k]) matching++;
        }
        assertTrue(matching >= 6);
    }

    @Test
    public void soundPlaysBackAndShowsItsLevel() throws Exception {
        app.iAudioWhileRec = 1;
        MainActivity main = startWithCamera();
        // While previewing AudioThread plays the microphone back
        assertNotNull(main.localAudioTrack);

        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Starts a recording and shows the recording controls, which include the microphone
            // level bar.
            main.onHightRecordClicked(null);
            main.ShowRecordingControls(1);
            NumberProgressBar level = main.findViewById(R.id.micprogress);
            assertEquals(View.VISIBLE, level.getVisibility());
            // A square wave of 1036 is -30 dB of full scale
            assertTrue(await(() -> level.getProgress() == 50, 3000));
            // While recording the encoder's capture plays it back, at a quarter of the level
            assertTrue(await(() -> !played.isEmpty(), 3000));
            // The first buffer played is the wave at a quarter, 1036 / 4 = 259, alternating in
            // sign.
            ByteBuffer samples = ByteBuffer.wrap(played.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(259, samples.getShort(0));
            assertEquals(-259, samples.getShort(2));

            // A silent microphone must bring the level down to 0.
            RecordingSupport.amplitude = 0;
            assertTrue(await(() -> level.getProgress() == 0, 3000));
            // Mute: no more playback
            main.findViewById(R.id.mutebtn).performClick();
            assertEquals(0, app.iAudioWhileRec);
            // Lets writes already under way land, then checks that nothing more is played over 500
            // ms.
            pause(200);
            int count = played.size();
            pause(500);
            assertEquals(count, played.size());
            // Muting does not stop the recording.
            assertTrue(handler(main).isRecording());
            main.findViewById(R.id.stopbutton).performClick();
            assertFalse(handler(main).isRecording());
            // Unmute: the screen starts again to hear it
            main.findViewById(R.id.mutebtn).performClick();
            assertEquals(1, app.iAudioWhileRec);
            assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The listener is registered globally, so it is removed even when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    // ---- rules

    @Test
    public void recordingStopsByItself() throws Exception {
        MainActivity main = startWithCamera();
        // At the size cap
        main.onHightRecordClicked(null);
        awaitTimer(main);
        File file = new File(MediaMuxerWrapper.getRecordingFilePath());
        // Growing the file on disk to this length makes the recording reach its size limit.
        try (RandomAccessFile grown = new RandomAccessFile(file, "rw")) {
            grown.setLength(4242538496L);
        }
        // With null any alert counts; later calls pass the last alert so that only a new one
        // counts.
        AlertDialog alert = awaitAlert(null);
        assertEquals(main.getString(R.string.exceed_limit), message(alert));
        assertFalse(handler(main).isRecording());
        file.delete();

        // At low free space
        main.onHightRecordClicked(null);
        awaitTimer(main);
        // Lowers the reported free space to 51200 KB; it is restored after the alert.
        RecordingSupport.room(50 * 1024);
        alert = awaitAlert(alert);
        assertEquals(main.getString(R.string.less_than_20), message(alert));
        assertFalse(handler(main).isRecording());
        RecordingSupport.room(1000000);

        // At CaptureVideo's scheduled duration, in minutes
        app.iVideoDuration = 1;
        main.onHightRecordClicked(null);
        awaitTimer(main);
        // Jumps the counted seconds to 60, one scheduled minute, and the alert names that minute
        // count.
        main.timecount = 60;
        alert = awaitAlert(alert);
        assertEquals(main.getString(R.string.finished_as_scheduled) + 1 + main.getString(R.string.minutes), message(alert));
        assertFalse(handler(main).isRecording());
        // Resets the scheduled duration so the later recordings run without it.
        app.iVideoDuration = 0;

        // Unregistered, the licence check prompts after 10 minutes; cancelling stops the recording
        main.onHightRecordClicked(null);
        awaitTimer(main);
        file = new File(MediaMuxerWrapper.getRecordingFilePath());
        // 600 seconds is the 10 minutes after which the licence prompt appears.
        main.timecount = 600;
        alert = awaitAlert(alert);
        assertEquals(main.getString(R.string.regalert), message(alert));
        // The recording runs on while the prompt shows; only cancelling stops it, and the file
        // stays listed.
        assertTrue(handler(main).isRecording());
        press(alert, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(handler(main).isRecording());
        assertNotNull(listed(file));

        // Registered, it goes on
        app.iRegistation = 1;
        main.onHightRecordClicked(null);
        awaitTimer(main);
        main.timecount = 600;
        TextView time = main.findViewById(R.id.recordtime);
        // The timer passes 601 and the latest alert is still the earlier one, so no prompt
        // appeared.
        assertTrue(await(() -> time.getText().toString().equals(Utils.SecondToTimeString(601)), 3000));
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        main.findViewById(R.id.stopbutton).performClick();
        assertFalse(handler(main).isRecording());
    }

    @Test
    public void filesUnder50KBAreNotListed() throws Exception {
        app.iGifDuration = 2;
        MainActivity main = startWithCamera();
        // Contrast 0 turns the picture a flat grey, which makes a GIF of a few KB
        handler(main).setValue(0x80000002, 0);
        // The GIF is done once its progress bar is hidden; the half second after that lets the
        // list update.
        main.onGifSnapShotClicked(null);
        NumberProgressBar progress = main.findViewById(R.id.gifprogress);
        assertTrue(await(() -> progress.getVisibility() == View.GONE, 6000));
        pause(500);
        // Exactly one GIF is written, non-empty but under 50 KB; it is not listed, and no finished
        // dialog is showing.
        File[] gifs = new File(android.os.Environment.getExternalStorageDirectory(), "RenlaVio/gif").listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].length() > 0 && gifs[0].length() < 50 * 1024);
        assertTrue(app.FilesList.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.deletebutton) == null);
    }

    @Test
    public void gifHoldsItsFramesExactly() throws Exception {
        File file = new File(folder.getRoot(), "frames.gif");
        // The encoder is used directly, with no screen, to write a GIF 200 by 150.
        GifEncoder gif = new GifEncoder(file.getPath(), 200, 150);
        // Noise of the palette's colours fills the LZW table many times over
        Random random = new Random(7);
        List<int[]> frames = new ArrayList<>();
        for (int n = 0; n < 4; n++) {
            int[] pixels = new int[200 * 150];
            for (int i = 0; i < pixels.length; i++) {
                // Each channel is one of 0, 51, ... 255, which gives 216 colours, so every pixel
                // can come back exactly.
                pixels[i] = 0xFF000000 | random.nextInt(6) * 51 << 16 | random.nextInt(6) * 51 << 8 | random.nextInt(6) * 51;
            }
            frames.add(pixels);
            // Each frame once the one before is taken and the next is due
            assertTrue(await(() -> ReflectionHelpers.getField(gif, "mPending") == null
                    && System.nanoTime() / 1000000 >= ReflectionHelpers.<Long>getField(gif, "mNextFrameMs"), 10000));
            gif.frameAvailable(Bitmap.createBitmap(pixels, 200, 150, Bitmap.Config.ARGB_8888));
        }
        // Finishes the file before it is read back.
        gif.finish();

        List<Integer> delays = new ArrayList<>();
        List<BufferedImage> images = readGif(file, delays);
        assertEquals(4, images.size());
        for (int n = 0; n < 4; n++) {
            // Each frame's delay is 10 hundredths of a second.
            assertEquals(10, (int) delays.get(n));
            BufferedImage image = images.get(n);
            for (int i = 0; i < 200 * 150; i++) {
                // Alpha is ignored, and pixel i lies at x = i % 200 and y = i / 200.
                assertEquals(frames.get(n)[i] & 0xFFFFFF, image.getRGB(i % 200, i / 200) & 0xFFFFFF);
            }
        }
    }

    @Test
    public void levelIsRmsInDecibelsOfFullScale() throws Exception {
        // Silence reads 0, and the 1036 wave reads 50.
        assertEquals(0, level((short) 0));
        assertEquals(50, level((short) 1036));  // -30 dB
    }

    /** The level the audio encoder reports of a square wave of the amplitude. */
    private static int level(short amplitude) throws Exception {
        // Sets the wave the microphone gives, then starts an audio encoder alone on a new muxer,
        // with its level callback collecting into levels.
        RecordingSupport.amplitude = amplitude;
        List<Integer> levels = Collections.synchronizedList(new ArrayList<>());
        MediaMuxerWrapper muxer = new MediaMuxerWrapper();
        new MediaAudioEncoder(muxer, 1, 0, levels::add);
        muxer.startRecording();
        // Waits up to 3 seconds for two reports and returns the last one; with no report at all
        // the final get fails.
        await(() -> levels.size() >= 2, 3000);
        muxer.stopRecording();
        // The capture has let go of the microphone
        MediaAudioEncoder.waitthreadterminate();
        return levels.get(levels.size() - 1);
    }

    /** The frames of a GIF, checking its loop block; delays (1/100 s) go to delays when given. */
    private static List<BufferedImage> readGif(File file, List<Integer> delays) throws Exception {
        // Counts all frames with a search, then reads each frame and its native metadata tree.
        List<BufferedImage> frames = new ArrayList<>();
        boolean loops = false;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            for (int n = 0; n < count; n++) {
                frames.add(reader.read(n));
                IIOMetadata metadata = reader.getImageMetadata(n);
                Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    // The delay comes from each frame's graphic control extension, and only when a
                    // list is given to collect it.
                    if (node.getNodeName().equals("GraphicControlExtension") && delays != null) {
                        delays.add(Integer.parseInt(node.getAttributes().getNamedItem("delayTime").getNodeValue()));
                    }
                    // An application extension whose first child is NETSCAPE marks the GIF as
                    // looping, which must hold before the frames are returned.
                    if (node.getNodeName().equals("ApplicationExtensions")) {
                        Node extension = node.getFirstChild();
                        loops |= extension.getAttributes().getNamedItem("applicationID").getNodeValue().equals("NETSCAPE");
                    }
                }
            }
        }
        assertTrue(loops);
        return frames;
    }
}
