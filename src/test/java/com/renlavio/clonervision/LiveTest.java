package com.renlavio.clonervision;

import static com.renlavio.clonervision.RecordingSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.renlavio.core.NginxRtmpServer;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.encoder.MediaVideoEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import standin.TwitchApi;

/**
 * Going live to each target with the camera stand-in plugged in (see RecordingSupport), to
 * nginx-rtmp. The pass-through codecs stream NV12 frames and PCM, with codec configs and key
 * frames (keyFrames) as a device's encoders, without which nginx records nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E}, PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NginxRtmpServer server;

    @Before
    public void setUp() throws Exception {
        RecordingSupport.setUp(folder.getRoot());
        server = new NginxRtmpServer();
        System.setProperty("facebook.rtmp.ingest", server.url("rtmp") + "/");
        ShadowMediaCodec.addEncoder(MediaVideoEncoder.MIME_TYPE, codec(720 * 480 * 3 / 2, SPS, PPS));
        ShadowMediaCodec.addEncoder(MediaAudioEncoder.MIME_TYPE, codec(512, new byte[]{0x12, 0x10}));
        app.iLiveRes = 2;   // 480p, the video codec's frame size
    }

    @After
    public void tearDown() throws Exception {
        RecordingSupport.tearDown();
        server.stop();
        // The sender's and encoders' threads end on their own once stopped
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Rtmp.*|Media.*Encoder")) {
                thread.join(10000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    private static ShadowMediaCodec.CodecConfig codec(int size, byte[]... csd) {
        return new ShadowMediaCodec.CodecConfig(size, size, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                for (int i = 0; i < csd.length; i++) format.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd[i]));
            }
        });
    }

    /** Flags the running recording's video output as key frames on its way to the stream. */
    private static void keyFrames(MainActivity main) {
        MediaEncoder video = ReflectionHelpers.getField(ReflectionHelpers.getField(handler(main), "mThread"), "mVideoEncoder");
        MediaEncoder.OutputListener live = ReflectionHelpers.getField(video, "mListener");
        video.setOutputListener(new MediaEncoder.OutputListener() {
            @Override
            public void onOutputFormat(MediaEncoder encoder, MediaFormat format) {
                live.onOutputFormat(encoder, format);
            }
            @Override
            public void onEncodedData(MediaEncoder encoder, ByteBuffer data, MediaCodec.BufferInfo info) {
                info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                live.onEncodedData(encoder, data, info);
            }
        });
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a target in the live dialog. */
    private static void target(MainActivity main, int id) {
        main.OpenSelectLiveDialog();
        latest().findViewById(id).performClick();
    }

    /** Waits for the publishing: the recording controls with the target's logo (0: any). */
    private static void awaitLive(MainActivity main, int logo) throws Exception {
        keyFrames(main);
        assertTrue(await(() -> main.findViewById(R.id.stopbutton).getVisibility() == View.VISIBLE, 10000));
        assertTrue(handler(main).isRecording());
        assertTrue(logo == 0 || logo == shadowOf(((ImageView) main.findViewById(R.id.liveanim)).getDrawable()).getCreatedFromResId());
    }

    /** Streams with the timer running, stops; nginx recorded the configs, frames and sound. */
    private void stopAndCheck(MainActivity main, String key) throws Exception {
        awaitTimer(main);
        pause(2000);
        main.findViewById(R.id.stopbutton).performClick();
        assertFalse(handler(main).isRecording());
        File flv = server.recorded(key);
        assertTrue(await(() -> flv.exists() && barRows(Files.readAllBytes(flv.toPath()), 720) > 100, 5000));
        byte[] bytes = Files.readAllBytes(flv.toPath());
        String text = new String(bytes, "ISO-8859-1");
        // AVCDecoderConfigurationRecord of the SPS and PPS, AudioSpecificConfig
        assertTrue(text.startsWith("FLV") && text.contains("\u0017\0\0\0\0\u0001\u0042\u00C0\u001E\u00FF\u00E1\0\u0004\u0067"));
        assertTrue(text.contains("\u00AF\0\u0012\u0010") && holdsSquareWave(bytes, 1036, 200));
    }

    @Test
    public void customAddressFromLiveButton() throws Exception {
        MainActivity main = startWithCamera();
        main.findViewById(R.id.camera_view).performClick();
        main.readyButton.performClick();
        main.rightLowerMenu.getSubActionItems().get(1).view.performClick();
        latest().findViewById(R.id.custom).performClick();
        Dialog custom = latest();
        ((EditText) custom.findViewById(R.id.rtmpurl)).setText(server.url("live"));
        EditText key = custom.findViewById(R.id.streamkey);
        key.setText("");
        custom.findViewById(R.id.startlive).performClick();
        assertTrue(custom.isShowing());
        key.setText("custom1");
        custom.findViewById(R.id.startlive).performClick();
        awaitLive(main, R.drawable.logocustom);
        stopAndCheck(main, "custom1");
        // Save option 0 ("yes") keeps the file
        assertTrue(new File(MediaMuxerWrapper.getRecordingFilePath()).exists());

        Utils.LoadSettings(app, app);
        target(main, R.id.custom);
        assertEquals(server.url("live"), ((EditText) latest().findViewById(R.id.rtmpurl)).getText().toString());
        assertEquals("custom1", ((EditText) latest().findViewById(R.id.streamkey)).getText().toString());
        latest().findViewById(R.id.qrcodebutton).performClick();
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twitchIngestChosenAfterSignIn() throws Exception {
        System.setProperty("twitch.api", TwitchApi.start(server.url("live")));
        app.TwitchServer = "Loopback A";
        app.iLiveSaveOption = 1;
        MainActivity main = startWithCamera();
        target(main, R.id.twitch);
        IntentForResult authorize = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, authorize.requestCode);
        assertTrue(authorize.intent.getStringExtra(WebViewActivity.EXTRA_URL).startsWith("https://api.twitch.tv/kraken/oauth2/authorize?"));
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, authorize.intent).setup();
        WebView view = web.get().findViewById(R.id.webView);
        // The token is read wherever it stands in the fragment, here last
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/#scope=channel_read&access_token=xyz"));
        assertEquals("xyz", shadowOf(web.get()).getResultIntent().getStringExtra("accesstoken"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/#access_token=abc&scope=channel_read"));
        shadowOf(main).receiveResult(authorize.intent, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());
        web.pause().stop().destroy();

        assertTrue(await(() -> alert().getListView() != null, 5000));
        AlertDialog ingests = alert();
        // The stored ingest, not the default one
        assertEquals(0, ingests.getListView().getCheckedItemPosition());
        shadowOf(ingests).clickOnItem(1);
        assertEquals("Loopback B", app.TwitchServer);
        latest().findViewById(R.id.startlive).performClick();
        awaitLive(main, R.drawable.logotwitch);
        stopAndCheck(main, "live_" + Integer.toHexString("abc".hashCode()));
        // Save option 1 ("no") drops it
        assertFalse(new File(MediaMuxerWrapper.getRecordingFilePath()).exists());
    }

    @Test
    public void facebookLiveVideoWithoutPip() throws Exception {
        app.cLiveTitle = "Bars live";
        app.cLiveDescription = "Test card";
        app.iLivePrivacy = 2;
        MainActivity main = startWithCamera();
        app.iCameraSwitch = 1;
        ShadowLog.clear();
        target(main, R.id.facebook);
        AlertDialog tips = alert();
        assertEquals(main.getString(R.string.facebook_tips), message(tips));
        press(tips, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.iCameraSwitch);
        assertTrue(await(() -> latest().isShowing() && latest().findViewById(R.id.liveshare) != null, 5000));
        String asked = "/live_videos?title=" + Utils.toURLEncoded("Bars live") + "&description=" + Utils.toURLEncoded("Test card")
                + "&privacy=" + Utils.toURLEncoded(ReflectionHelpers.<String[]>getField(main, "facebookprivacylist")[2]);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains(asked)));
        latest().findViewById(R.id.startlive).performClick();
        awaitLive(main, R.drawable.logofacebook);
        stopAndCheck(main, ReflectionHelpers.<String>getField(main, "rtmpplaypath"));
    }

    @Test
    public void youTubeTokenExchangeFailsCleanly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity main = startWithCamera();
        target(main, R.id.youtube);
        ProgressDialog progress = ReflectionHelpers.getField(main, "mProgressDialog");
        assertTrue(progress.isShowing());
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, signIn.requestCode);
        // The stand-in's intent holds its answer
        shadowOf(main).receiveResult(signIn.intent, -1, signIn.intent);
        assertTrue(await(() -> !progress.isShowing(), 30000));
        assertEquals(main.getString(R.string.wrong_youtube), message(alert()));
        assertFalse(handler(main).isRecording());
    }

    @Test
    public void beforeLiveDialogRules() throws Exception {
        MainActivity main = startWithCamera();
        app.LiveAddress = "https://www.example.com/channel";
        main.BeforeLiveDialog(server.url("live"), "rules1");
        Dialog options = latest();
        options.findViewById(R.id.liveres).performClick();
        shadowOf(alert()).clickOnItem(1);
        options.findViewById(R.id.livebitrate).performClick();
        ((NumberPicker) latest().findViewById(R.id.numberPicker1)).setValue(6);
        latest().findViewById(R.id.button1).performClick();
        GlobalValue saved = new GlobalValue();
        Utils.LoadSettings(saved, app);
        assertEquals(1, saved.iLiveRes);
        assertEquals(1000, saved.iLiveBitrate);
        app.iLiveRes = 2;

        options.findViewById(R.id.liveshare).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.welcome_to_my_channel) + app.LiveAddress, send.getStringExtra(Intent.EXTRA_TEXT));

        // A failed connection alerts and returns to the preview
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AlertDialog before = alert();
        main.BeforeLiveDialog("rtmp://127.0.0.1:" + closed.getLocalPort() + "/live", "nowhere");
        latest().findViewById(R.id.startlive).performClick();
        AlertDialog failed = awaitAlert(before);
        assertEquals(main.getString(R.string.cannot_connect_liveserver), message(failed));
        assertFalse(handler(main).isRecording());
        assertEquals(View.GONE, main.findViewById(R.id.recordinglayout).getVisibility());
        press(failed, AlertDialog.BUTTON_POSITIVE);

        // A broken connection reconnects, here to an ingest gone
        options.findViewById(R.id.startlive).performClick();
        awaitLive(main, 0);
        pause(1000);
        server.stop();
        assertTrue(await(() -> main.getString(R.string.reconnection_been_performed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(main.getString(R.string.cannot_connect_liveserver), message(awaitAlert(failed)));
        assertFalse(handler(main).isRecording());
    }
}
