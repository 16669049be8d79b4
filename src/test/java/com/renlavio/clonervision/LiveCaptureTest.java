/*
 * Tests three live-capture paths. YouTubeApi.getLiveEvents runs against a mock HTTP transport that
 * logs each request and answers with fixed JSON. MipcaActivityCapture is fed NV21 preview frames,
 * blank and with a QR code, to check that it decodes them. The custom-live dialog gets its address
 * and key from a scan result. CameraSupport supplies the application object and MainActivity, and
 * is stopped after each test.
 */
package com.renlavio.clonervision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveCaptureTest {
    /**
     * A scanned ingest URL is expected to split into this prefix and the key after it, e.g. RTMP +
     * "key-3" gives the address RTMP and the key "key-3".
     */
    private static final String RTMP = "rtmp://127.0.0.1/live/";

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed.
        CameraSupport.stop();
    }

    @Test
    public void youTubeEventIsABroadcastAndAStreamBound() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Requests to liveStreams get a stream with id s1 and ingestion info. Every other request
        // gets {"id":"b1"}, which serves for both the broadcast insert and the bind.
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(final String method, final String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() throws IOException {
                        // Strips the scheme and host and URL-decodes, so logged calls read as
                        // plain paths, e.g. "/youtube/v3/liveStreams?part=snippet&part=cdn".
                        String path = URLDecoder.decode(url.replaceFirst("^https://[^/]+", ""), "UTF-8");
                        // Calls are logged in order as method, path and body, so entries 0, 1 and
                        // 2 are the broadcast, stream and bind requests.
                        calls.add(method + " " + path + " " + getContentAsString());
                        String body = path.contains("liveStreams")
                                ? "{\"id\":\"s1\",\"cdn\":{\"ingestionInfo\":{\"ingestionAddress\":\"" + RTMP + "\",\"streamName\":\"key-1\"}}}"
                                : "{\"id\":\"b1\"}";
                        return new MockLowLevelHttpResponse().setContentType("application/json").setContent(body);
                    }
                };
            }
        };
        // The null request initializer means no credentials are attached to any request.
        YouTube youtube = new YouTube.Builder(transport, GsonFactory.getDefaultInstance(), null).setApplicationName("RenlaVio").build();
        GlobalValue app = CameraSupport.app();
        // Resolution setting 1 is expected to request 720p, as checked on the stream body below.
        app.iLiveRes = 1;
        IngestionInfo info = YouTubeApi.getLiveEvents(app, youtube, "Title", "Text", 1);
        assertEquals(RTMP, info.getIngestionAddress());
        assertEquals("key-1", info.getStreamName());
        assertEquals(3, calls.size());
        String broadcast = calls.get(0);
        assertTrue(broadcast, broadcast.startsWith("POST /youtube/v3/liveBroadcasts?part=snippet&part=status&part=contentDetails "));
        assertTrue(broadcast, broadcast.contains("\"privacyStatus\":\"unlisted\""));
        assertTrue(broadcast, broadcast.contains("\"title\":\"Title\"") && broadcast.contains("\"description\":\"Text\""));
        assertTrue(broadcast, broadcast.contains("\"scheduledStartTime\""));
        String stream = calls.get(1);
        assertTrue(stream, stream.startsWith("POST /youtube/v3/liveStreams?part=snippet&part=cdn "));
        assertTrue(stream, stream.contains("\"ingestionType\":\"rtmp\"") && stream.contains("\"resolution\":\"720p\""));
        assertTrue(stream, stream.contains("\"title\":\"Title\""));
        String bind = calls.get(2);
        assertTrue(bind, bind.startsWith("POST /youtube/v3/liveBroadcasts/bind?"));
        assertTrue(bind, bind.contains("id=b1") && bind.contains("part=id&part=contentDetails") && bind.contains("streamId=s1"));
        // The watch address is built from the broadcast id the mock returned.
        assertEquals("https://www.youtube.com/watch?v=b1", app.LiveAddress);
    }

    /** An NV21 frame of the preview size showing a QR code of text (black on white, grey chroma). */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes,
        // e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // With null text the matrix has no set bits, giving an all-white frame with no code.
        BitMatrix matrix = text == null ? new BitMatrix(width, height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        // A chroma value of 128 is neutral, so the frame has no colour.
        for (int i = width * height; i < frame.length; i++) frame[i] = (byte) 128;
        return frame;
    }

    @Test
    public void scanReturnsTheDecodedQrText() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 for the scanner to open.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(CameraSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
        MipcaActivityCapture scan = controller.get();
        // The scanner's camera is a private field, read by reflection.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Frames are built at the preview size so their byte length matches what the callback
        // delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame without a code must leave the scanner running.
        shadowOf(camera).invokePreviewCallback(qrFrame(null, size.width, size.height));
        assertFalse(scan.isFinishing());
        // A decodable frame should end the scan at once, with RESULT_OK and the text in the
        // "result" extra.
        shadowOf(camera).invokePreviewCallback(qrFrame(RTMP + "key-2", size.width, size.height));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(RTMP + "key-2", shadowOf(scan).getResultIntent().getStringExtra("result"));
        // Pausing the activity is expected to release the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void customDialogScanFillsAddressAndKey() {
        MainActivity main = CameraSupport.start();
        main.BeforeLiveCustomDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.qrcodebutton).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());
        // Delivers the scan result to MainActivity as if the scanner had returned it, so the open
        // dialog's address and key fields are filled from the split text.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", RTMP + "key-3"));
        assertEquals(RTMP, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rtmpurl)).getText().toString());
        assertEquals("key-3", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.streamkey)).getText().toString());
    }
}
