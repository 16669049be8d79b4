/*
 * Robolectric tests that drive the settings screens as a user would, through the UiSupport
 * helpers: each test opens a screen from its row of SettingActivity, taps rows, picks menu entries
 * or turns number pickers, and reads back the labels. Most tests then call restart, which zeroes
 * every int field and nulls every String field of GlobalValue before reloading from shared
 * preferences, and check the labels again, so a value survives only if it was written to
 * preferences. The application in app is shared by every step of a test, and setUp must run first
 * so that storage, permissions and settings are in place. Private helpers gather label texts in a
 * fixed order for array comparison and reach into dialogs for an edit box or a colour grid.
 */
package com.renlavio.clonervision;

import static com.renlavio.clonervision.UiSupport.choose;
import static com.renlavio.clonervision.UiSupport.fromSettings;
import static com.renlavio.clonervision.UiSupport.next;
import static com.renlavio.clonervision.UiSupport.pick;
import static com.renlavio.clonervision.UiSupport.press;
import static com.renlavio.clonervision.UiSupport.restart;
import static com.renlavio.clonervision.UiSupport.stored;
import static com.renlavio.clonervision.UiSupport.tap;
import static com.renlavio.clonervision.UiSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screens, each reached from its row, their changes kept across a restart; the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application under test, taken in setUp; tests read strings from it, set its fields
     * directly and hand it to restart.
     */
    private GlobalValue app;

    @Before
    public void setUp() {
        // Must run before any screen is built, because every screen reads the settings that
        // start() loads into app.
        app = UiSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never plug a camera through CameraSupport.
        CameraSupport.stop();
    }

    // ---- jobs

    @Test
    public void settingsButtonShowsTheAudioSourceAndOpensEveryRow() throws Exception {
        // MainActivity is set up so its settings button exists to be tapped; next then builds
        // whatever activity the tap started, from the intent it sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.string.settings);
        SettingActivity settings = next(main);
        // With fresh settings the audio source row shows the USB port string, and the registration
        // area stays hidden.
        assertEquals(app.getString(R.string.usb_port), text(settings, R.id.audiodevicename));
        assertEquals(View.GONE, settings.findViewById(R.id.registerlayout).getVisibility());
        // rows and screens are parallel arrays: the row text at index i must open the class at the
        // same index, so both are edited together; index 8, the about row, must start
        // AboutActivity.
        int[] rows = {R.string.capture_video, R.string.capture_picture, R.string.short_video_gif, R.string.live_video,
                R.string.video_style, R.string.watermark, R.string.video_device, R.string.audio_device, R.string.about};
        Class<?>[] screens = {CaptureVideo.class, CapturePicture.class, Share.class, VideoLive.class,
                VideoStyle.class, WaterMark.class, VideoDeviceSetting.class, AudioDeviceSetting.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // The same SettingActivity is tapped again and again; next takes the started intent
            // off the queue each time, so each check sees only the screen opened by the latest
            // tap.
            tap(settings, rows[i]);
            assertEquals(screens[i], next(settings).getClass());
        }
    }

    @Test
    public void audioDeviceChoicesShowOnTheSettingsRowAndSurviveARestart() throws Exception {
        // The controller is kept, not just the activity, so the settings screen can be paused and
        // resumed after the audio screen changes the choices.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        tap(settings.get(), R.string.audio_device);
        AudioDeviceSetting audio = next(settings.get());
        // No save button is pressed, so these three clicks (stereo and mic radio buttons, then the
        // check box) must persist the choices on their own.
        audio.findViewById(R.id.stereo).performClick();
        audio.findViewById(R.id.mic).performClick();
        audio.findViewById(R.id.checkBox).performClick();
        // The row is read only after a pause and resume, the point where the settings screen is
        // expected to refresh it from the USB port to the microphone.
        settings.pause().resume();
        assertEquals(app.getString(R.string.microphone), text(settings.get(), R.id.audiodevicename));

        // restart clears the in-memory fields, so these checks pass only if the choices came back
        // from shared preferences.
        restart(app);
        assertEquals(app.getString(R.string.microphone), text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.audiodevicename));
        // fromSettings builds a new settings screen and a new audio screen, so the checked states
        // shown are the reloaded ones, not the earlier clicks.
        audio = fromSettings(R.string.audio_device);
        assertTrue(((RadioButton) audio.findViewById(R.id.stereo)).isChecked());
        assertTrue(((RadioButton) audio.findViewById(R.id.mic)).isChecked());
        assertTrue(((CheckBox) audio.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void captureVideoResolutionBitrateAndDuration() throws Exception {
        // pick selects a popup entry by position and choose turns a number picker to a displayed
        // text; pick(2), the third resolution entry, must read 720X480.
        CaptureVideo video = fromSettings(R.string.capture_video);
        tap(video.findViewById(R.id.resolution));
        pick(2);
        tap(video.findViewById(R.id.bitrate));
        choose("1000");
        tap(video.findViewById(R.id.duration));
        choose("15");
        // Labels add units to the chosen values: 1000 shows as 1000KBps and 15 as 15Min.
        String[] shown = {"720X480", "1000KBps", "15Min"};
        assertArrayEquals(shown, new String[]{text(video, R.id.resolution), text(video, R.id.bitrate), text(video, R.id.duration)});

        restart(app);
        // The same three labels must return unchanged once the fields are rebuilt from
        // preferences.
        video = fromSettings(R.string.capture_video);
        assertArrayEquals(shown, new String[]{text(video, R.id.resolution), text(video, R.id.bitrate), text(video, R.id.duration)});
    }

    @Test
    public void capturePictureFormat() throws Exception {
        CapturePicture picture = fromSettings(R.string.capture_picture);
        // JPEG is the label before any choice; pick(1), the second entry, gives PNG.
        assertEquals("JPEG", text(picture, R.id.format));
        tap(picture.findViewById(R.id.format));
        pick(1);
        assertEquals("PNG", text(picture, R.id.format));
        restart(app);
        // Read from a new screen after restart, proving the format was stored.
        assertEquals("PNG", text(fromSettings(R.string.capture_picture), R.id.format));
    }

    @Test
    public void shortVideoAndGifSettings() throws Exception {
        // Three rows prefixed short and two plain rows, res and duration, each set here to a value
        // distinct from the others.
        Share share = fromSettings(R.string.short_video_gif);
        tap(share.findViewById(R.id.shortresolution));
        pick(2);
        tap(share.findViewById(R.id.shortbitrate));
        choose("800");
        tap(share.findViewById(R.id.shortduration));
        choose("25");
        tap(share.findViewById(R.id.res));
        pick(1);
        tap(share.findViewById(R.id.duration));
        choose("5");
        // pick(2) gives 1280X720 here while on CaptureVideo it gave 720X480, so each screen has
        // its own entry list.
        assertArrayEquals(new String[]{"1280X720", "800KBps", "25S", "480X320", "5S"}, new String[]{text(share, R.id.shortresolution),
                text(share, R.id.shortbitrate), text(share, R.id.shortduration), text(share, R.id.res), text(share, R.id.duration)});

        restart(app);
        share = fromSettings(R.string.short_video_gif);
        // After the reload both duration labels end in a lower-case s (25s, 5s) where the open
        // screen showed 25S and 5S, so the expectations pin two label formats; the other three
        // labels match exactly.
        assertArrayEquals(new String[]{"1280X720", "800KBps", "25s", "480X320", "5s"}, new String[]{text(share, R.id.shortresolution),
                text(share, R.id.shortbitrate), text(share, R.id.shortduration), text(share, R.id.res), text(share, R.id.duration)});
    }

    @Test
    public void liveVideoSettingsWithTitleAndDescriptionKeptInMemoryOnly() throws Exception {
        // Resolution pick(0) gives 1080P, privacy pick(2) gives private and save option pick(1)
        // gives no; title and description are typed in through edit.
        VideoLive live = fromSettings(R.string.live_video);
        tap(live.findViewById(R.id.resolution));
        pick(0);
        tap(live.findViewById(R.id.bitrate));
        choose("2000");
        tap(live.findViewById(R.id.privacy));
        pick(2);
        tap(live.findViewById(R.id.saveoption));
        pick(1);
        tap(live.findViewById(R.id.title));
        edit("My show");
        tap(live.findViewById(R.id.description));
        edit("Live now");
        // The expected texts follow the order of liveLabels.
        assertArrayEquals(new String[]{"1080P", "2000KBps", "private", "no", "My show", "Live now"}, liveLabels(live));

        restart(app);
        // After restart the four menu and picker choices are kept, but title and description fall
        // back to the screen's default texts.
        assertArrayEquals(new String[]{"1080P", "2000KBps", "private", "no", "Welcome my channel", "The broacast is encoded by AcmeCapture."},
                liveLabels(fromSettings(R.string.live_video)));
    }

    private static String[] liveLabels(VideoLive live) {
        // Reads the six live labels in the order the assertions list them: resolution, bitrate,
        // privacy, save option, title, description.
        return new String[]{text(live, R.id.resolution), text(live, R.id.bitrate), text(live, R.id.privacy),
                text(live, R.id.saveoption), text(live, R.id.title), text(live, R.id.description)};
    }

    private static void edit(String text) {
        // Expects the latest alert dialog's custom view to hold its EditText as first child;
        // another layout fails the cast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        // press also idles the main looper, so whatever the dialog posts has run before the caller
        // reads the labels.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void liveLogOutClearsCookiesAndFacebookAccounts() throws Exception {
        // Two accounts with one name but different types, plus one cookie, make the state that the
        // log-out must partly clear.
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("ann", "com.facebook.auth.login"));
        shadowOf(accounts).addAccount(new Account("ann", "com.google"));
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=1");
        VideoLive live = fromSettings(R.string.live_video);
        // The log-out row first asks for confirmation with the sure_logout message.
        tap(live, R.string.logout_live);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sure_logout), shadowOf(dialog).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Only the first account type is removed; the other type keeps its one account, and every
        // cookie is gone.
        assertEquals(0, accounts.getAccountsByType("com.facebook.auth.login").length);
        assertEquals(1, accounts.getAccountsByType("com.google").length);
        assertFalse(CookieManager.getInstance().hasCookies());
        // A toast reports the completed log-out.
        assertEquals(app.getString(R.string.logout_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void waterMarkOpacityPositionAndColour() throws Exception {
        // Opacity 40 shows as 40%, position pick(0) is top left, and the colour comes from a grid
        // of swatches in the colour dialog.
        WaterMark mark = fromSettings(R.string.watermark);
        tap(mark.findViewById(R.id.opacity));
        choose("40");
        tap(mark.findViewById(R.id.position));
        pick(0);
        tap(mark.findViewById(R.id.color));
        // The grid is found by searching the latest dialog's decor view; clicking child 19, the
        // twentieth swatch, must select Color.BLUE.
        findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(19).performClick();
        // The colour is compared as hex text of the packed ARGB int: Color.BLUE gives ff0000ff.
        String[] shown = {"40%", app.getString(R.string.top_left), Integer.toHexString(Color.BLUE)};
        assertArrayEquals(shown, markLabels(mark));
        restart(app);
        // The same three values must come back after restart.
        assertArrayEquals(shown, markLabels(fromSettings(R.string.watermark)));
    }

    private static String[] markLabels(WaterMark mark) {
        // The colour is the colour view's ColorDrawable background, turned to hex text so it sits
        // in one array with the two text labels.
        return new String[]{text(mark, R.id.opacity), text(mark, R.id.position),
                Integer.toHexString(((ColorDrawable) mark.findViewById(R.id.color).getBackground()).getColor())};
    }

    /**
     * Depth-first search for the first GridLayout under view; returns null when there is none, and
     * the caller then fails on getChildAt.
     */
    private static ViewGroup findGrid(View view) {
        if (view instanceof GridLayout) return (ViewGroup) view;
        // The instanceof test in the loop condition stops at once for a leaf view, so only view
        // groups are walked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = findGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void videoDeviceValuesAreSavedAndAppliedWhenThePreviewStarts() throws Exception {
        // The brightness bar starts disabled and the check box enables it, so the box is clicked
        // before the bars are set.
        VideoDeviceSetting device = fromSettings(R.string.video_device);
        assertFalse(device.findViewById(R.id.brightnessbar).isEnabled());
        device.findViewById(R.id.checkBox).performClick();
        assertTrue(device.findViewById(R.id.brightnessbar).isEnabled());
        ((SeekBar) device.findViewById(R.id.brightnessbar)).setProgress(69);
        ((SeekBar) device.findViewById(R.id.saturationbar)).setProgress(19);
        // Labels show progress plus one: progress 69 reads 70% and 19 reads 20%.
        assertEquals("70%", text(device, R.id.brightnessnum));
        assertEquals("20%", text(device, R.id.saturationnum));

        // After restart the check box and the 70% label must come back from preferences.
        restart(app);
        device = fromSettings(R.string.video_device);
        assertTrue(((CheckBox) device.findViewById(R.id.checkBox)).isChecked());
        assertEquals("70%", text(device, R.id.brightnessnum));

        // Plugging a device into a main screen starts the preview, the point at which the saved
        // values reach the camera handler.
        MainActivity main = CameraSupport.main();
        CameraSupport.plug(CameraSupport.device());
        // The values arrive off the main thread, so the loop polls up to 100 times, each time
        // sleeping 20 ms and running 100 ms of main looper time, until key 0x80000001 reads 70.
        for (int i = 0; main.getCameraHandler().getValue(0x80000001) != 70 && i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(70, main.getCameraHandler().getValue(0x80000001));
        // Keys 0x80000001 and 0x80000008 hold 70 and 20, the percentages shown for the two bars;
        // 0x80000002 reads 50, a value this test never set.
        assertEquals(50, main.getCameraHandler().getValue(0x80000002));
        assertEquals(20, main.getCameraHandler().getValue(0x80000008));
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
        AboutActivity about = fromSettings(R.string.about);
        // The About screen's version label must read Ver: 1.0.4.
        assertEquals("Ver: 1.0.4", text(about, R.id.appver));
        ListView list = (ListView) about.findViewById(R.id.listView1);
        String[] pages = {"https://www.vendor.example/app/feedback?AppName=CV&AppVersion=104&OS=",
                "https://www.vendor.example/app-faq?utm_source=ca_app&utm_campaign=ca_app_faq&utm_medium=setting",
                "https://support.vendor.example/portal/newticket"};
        // List positions 1 to 3 open pages[0] to pages[2], position 0 is skipped; only a prefix of
        // each url extra is checked, so appended query values are free.
        for (int i = 1; i <= 3; i++) {
            // performItemClick needs the row view, taken from the adapter at the same position.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").startsWith(pages[i - 1]));
        }
        // The home page row sends a url extra the same way; the help row instead opens Browser,
        // built from its intent by next.
        tap(about, R.string.home_page);
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").startsWith("https://www.vendor.example/?utm_source=ca_app"));
        tap(about, R.string.help);
        Browser browser = next(about);
        // The Browser's web view is expected as first child of the content view, and help must
        // load exactly pages[1], not just a prefix.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pages[1], shadowOf(page).getLastLoadedUrl());
    }

    // ---- rules

    @Test
    public void durationZeroIsInfinityOnTheLabelAndThePicker() throws Exception {
        CaptureVideo video = fromSettings(R.string.capture_video);
        // With fresh settings the stored duration is 0, which labels as Infinity.
        assertEquals("Infinity", text(video, R.id.duration));
        // Setting the field alone, without preferences, is enough for a newly opened screen to
        // show 20Min.
        app.iVideoDuration = 20;
        video = fromSettings(R.string.capture_video);
        assertEquals("20Min", text(video, R.id.duration));
        tap(video.findViewById(R.id.duration));
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // The picker opens on the current value: its displayed text at the selected index is 20.
        assertEquals("20", picker.getDisplayedValues()[picker.getValue()]);
        choose("Infinity");
        assertEquals("Infinity", text(video, R.id.duration));
        // Choosing Infinity writes 0 under the videoduration key; stored would give -1 had it
        // never been written.
        assertEquals(0, stored(app, R.string.videoduration));
        tap(video.findViewById(R.id.duration));
        picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // Reopened, the picker selects index 0, the Infinity entry.
        assertEquals(0, picker.getValue());
    }
}
