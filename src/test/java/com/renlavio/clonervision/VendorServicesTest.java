/*
 * Robolectric tests of the app's dealings with the vendor server: a local server is started over a
 * temporary folder, and serve writes the JSON files it is to return. Background threads fetch from
 * it, so tests poll with pause, which sleeps briefly and runs the main looper, until a field, a
 * stored preference or an alert appears, giving up after 500 rounds. The static
 * BlackList.blacklist is shared by all tests and cleared in setUp, where the registration service
 * binding is also wired by hand. The last two tests call BlackList.IsDeviceInBlackList and
 * Utils.CheckSN directly, with no server.
 */
package com.renlavio.clonervision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.VendorServer;

/**
 * The vendor's services against the stand-in server (stubs/standin): rating and the registration
 * check started by the splash, the served blacklist, registration refused by the licence server,
 * the update check; then their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorServicesTest {
    /**
     * A new folder for each test, so files served in one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GlobalValue app;

    /**
     * Runs after every test, also those that never start the main screen through CameraSupport.
     */
    @After
    public void tearDown() throws Exception {
        CameraSupport.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The address VendorServer.start returns becomes the vendor.server property, which
        // UiSupport also sets for the app's requests.
        System.setProperty("vendor.server", VendorServer.start(folder.getRoot()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (GlobalValue) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The static list would otherwise keep items from an earlier test; startMainWithBlackList
        // waits for it to become non-empty, so it must start empty.
        BlackList.blacklist.clear();
        // As Android would on binding, the service is created and hands out its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckRegisterService.class),
                Robolectric.buildService(CheckRegisterService.class).create().get().onBind(null));
    }

    private void serve(String name, String text) throws Exception {
        // Writes text as UTF-8 under name in the served folder, replacing any earlier file of that
        // name, which the update test relies on.
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    /** Lets a background thread run a little and the main looper deliver what it posted. */
    private static void pause() throws InterruptedException {
        // Each round gives background threads 20 ms and then runs whatever they posted to the main
        // looper.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitAlert() throws InterruptedException {
        // Polls up to 500 rounds, at least ten seconds; returns null if no alert dialog appeared.
        for (int i = 0; ShadowAlertDialog.getLatestAlertDialog() == null && i < 500; i++) pause();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int stored(int key) {
        // Reads an int setting straight from the preference file; -1 means the key was never
        // written, distinct from a stored 0.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getInt(app.getString(key), -1);
    }

    /** Starts the main screen once it has stored the served blacklist of one item. */
    private MainActivity startMainWithBlackList(String item) throws Exception {
        // Brackets make the item a JSON array of one.
        serve("blacklist.json", "[" + item + "]");
        MainActivity main = CameraSupport.main();
        // Returns once the main screen's fetch has filled the static list, or after 500 rounds.
        for (int i = 0; BlackList.blacklist.isEmpty() && i < 500; i++) pause();
        return main;
    }

    private static boolean reported(String text) {
        // True if any log line under the analytics tag contains text; the ad test uses it to check
        // the events the ad sends.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    // ---- jobs

    @Test
    public void splashBindsRegistrationCheckAndAsksForRatingOnce() throws Exception {
        // Served rating settings, count 1 and position 0, which the splash is expected to load
        // into app.ratingParam.
        serve("rating.json", "{\"count\":1,\"position\":0}");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Building the splash binds the registration check through its own connection field, which
        // must be among the app's bound connections.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(splash.checkregisterservicecon));
        for (int i = 0; app.ratingParam == null && i < 500; i++) pause();
        assertEquals(1, app.ratingParam.count);

        // Two seconds of main looper time let the splash's delayed steps run; then the rating
        // dialog is showing and the rating flag is stored as 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        assertEquals(1, stored(R.string.rattingflag));
        // While the dialog is up the splash starts no next screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Closing the dialog gives the splash the focus back, and it moves on.
        dialog.dismiss();
        // Focus is handed back by hand after the dismiss; only then is MainActivity started.
        splash.onWindowFocusChanged(true);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Asked once: the next launch goes straight on.
        ShadowDialog.reset();
        // A second splash, with the flag still stored as 1 and the dialog record reset, shows no
        // dialog and goes straight to MainActivity after the same two seconds.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainStoresServedBlackList() throws Exception {
        // An action 2 item with vendor 4660 and product 22136; after the wait the first list entry
        // carries that product id.
        startMainWithBlackList("{\"Mask\":3,\"VendorId\":4660,\"ProductId\":22136,\"Action\":2,\"Title\":\"Trial\"}");
        assertEquals(22136, BlackList.blacklist.get(0).ProductId);
        BlackList.blacklist.clear();
        // Clearing the list and loading it again from a plain activity brings back the title
        // Trial, so the list was stored, not only held in memory.
        BlackList.LoadBlackList(Robolectric.buildActivity(Activity.class).get());
        assertEquals("Trial", BlackList.blacklist.get(0).Title);
    }

    @Test
    public void blackListedDeviceWithAction1ShowsTheAd() throws Exception {
        // Action 1 with threshold 0 and an ad size of 320 by 200; plugging a device with the same
        // vendor and product ids loads the ad url into the ad view.
        MainActivity main = startMainWithBlackList("{\"Mask\":3,\"VendorId\":4660,\"ProductId\":22136,\"Action\":1,"
                + "\"Trigerthreshold\":0,\"Title\":\"Offer\",\"Width\":320,\"Height\":200,\"Adurl\":\"http://127.0.0.1/ad.html\"}");
        CameraSupport.plug(CameraSupport.device(4660, 22136, "Maker", "Grabber", "S1"));
        WebView ad = (WebView) main.findViewById(R.id.adview);
        assertEquals("http://127.0.0.1/ad.html", shadowOf(ad).getLastLoadedUrl());
        // Page loading is not simulated, so the test calls onPageFinished itself before checking
        // the layout.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "http://127.0.0.1/ad.html");
        View layout = main.findViewById(R.id.adlayout);
        float density = main.getResources().getDisplayMetrics().density;
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Width and height are dp turned into pixels with rounding: at density 1.5, 320 gives
        // (int) 480.5 = 480 and 200 gives 300.
        assertEquals((int) (320 * density + 0.5f), layout.getLayoutParams().width);
        assertEquals((int) (200 * density + 0.5f), layout.getLayoutParams().height);
        // The campaign title and a loaded event must both appear in the analytics log.
        assertTrue(reported("campaign=Offer") && reported("Loaded"));
        // The preview goes on under the ad.
        assertEquals("Grabber", app.VideoDeviceName);

        ((ViewGroup) layout).getChildAt(1).performClick();
        // Clicking the ad layout's second child hides the layout and logs a closed event.
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue(reported("Closed"));
    }

    @Test
    public void deviceNotInTheBlackListPreviews() throws Exception {
        // The used count equals the item's threshold of 5, so the vendor id, 4661 against 4660, is
        // the only difference; the device stays unmatched, no alert appears and the preview
        // starts.
        app.iUsedCount = 5;
        startMainWithBlackList("{\"Mask\":3,\"VendorId\":4660,\"ProductId\":22136,\"Action\":2,"
                + "\"Trigerthreshold\":5,\"Title\":\"Trial\"}");
        CameraSupport.plug(CameraSupport.device(4661, 22136, "Maker", "Grabber", "S1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Grabber", app.VideoDeviceName);
    }

    @Test
    public void registrationFormRefusesABadSerialAndThePendingCheckIsRefused() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // onRegisterClicked is called with a null view; the intent it starts builds the register
        // form.
        settings.onRegisterClicked(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // Submitting the empty form shows the invalid serial message.
        register.findViewById(R.id.regsubmit).performClick();
        assertEquals(app.getString(R.string.invalid_sn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) register.findViewById(R.id.regname)).setText("Ann Tester");
        ((EditText) register.findViewById(R.id.regemail)).setText("ann@example.org");
        ((EditText) register.findViewById(R.id.regsn)).setText("DA02-1234");
        // The earlier alert is reset so the next assertion reads the dialog from the second
        // submit.
        ShadowAlertDialog.reset();
        register.findViewById(R.id.regsubmit).performClick();
        // DA02-1234 with name and e-mail filled in gets the same refusal; nothing is registered,
        // the setting stays unwritten at -1, and the form stays open.
        assertEquals(app.getString(R.string.invalid_sn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, app.iRegistation);
        assertEquals(-1, stored(R.string.registration));
        assertFalse(register.isFinishing());

        // Pending after a restart: name, e-mail and serial are not among the saved settings. The
        // check still asks the licence server, whose stand-in refuses.
        app.iRegistation = 1;
        app.Name = null;
        app.Email = null;
        app.SN = null;
        // Creating the service starts the check; the loop waits up to 500 rounds for the refusal
        // to write 0 to the registration setting, and the field must follow.
        Robolectric.buildService(CheckRegisterService.class).create();
        for (int i = 0; stored(R.string.registration) != 0 && i < 500; i++) pause();
        assertEquals(0, stored(R.string.registration));
        assertEquals(0, app.iRegistation);
    }

    @Test
    public void updateFromAboutSaysNothingNewerAndAtStartOffersTheDownload() throws Exception {
        // Version code 104 matches the app's own, shown as 1.0.4 on About, so the check reports
        // nothing newer.
        serve("update.json", "{\"versionCode\":104,\"versionName\":\"1.0.4\",\"url\":\"http://127.0.0.1/cv.apk\"}");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = (ListView) about.findViewById(R.id.listView1);
        // Position 0 of the About list runs the update check.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(app.getString(R.string.update_none), shadowOf(awaitAlert()).getMessage());

        ShadowAlertDialog.reset();
        // The file is overwritten with version code 105; starting the main screen runs the check
        // again and finds it newer.
        serve("update.json", "{\"versionCode\":105,\"versionName\":\"1.0.5\",\"url\":\"http://127.0.0.1/cv.apk\"}");
        MainActivity main = CameraSupport.main();
        AlertDialog dialog = awaitAlert();
        // The offer names the served version name, 1.0.5.
        assertEquals(app.getString(R.string.update_found, "1.0.5"), shadowOf(dialog).getMessage());
        // Pressing the positive button and idling the looper starts a view intent for the served
        // apk url.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/cv.apk", download.getDataString());
    }

    // ---- rules

    @Test
    public void blackListMasks() {
        // One item, matched against three devices: same ids and names, everything different, and
        // same ids without name strings.
        BlackListItem item = new BlackListItem();
        item.VendorId = 4660;
        item.ProductId = 22136;
        item.ProductName = "Grabber";
        item.ManufacturerName = "Maker";
        item.SerialNumber = "S1";
        BlackList.blacklist.clear();
        BlackList.blacklist.add(item);
        UsbDevice same = CameraSupport.device(4660, 22136, "Maker", "Grabber", "S1");
        UsbDevice other = CameraSupport.device(4661, 22137, "Other", "Other", "S2");
        UsbDevice unnamed = CameraSupport.device(4660, 22136, null, null, null);

        // Mask 0 compares nothing, so even the unrelated device matches.
        item.Mask = 0;
        assertSame(item, BlackList.IsDeviceInBlackList(other));
        // Mask 3, bits 0 and 1, compares the ids: the same device matches, and product 22137
        // instead of 22136 does not.
        item.Mask = 3;
        assertSame(item, BlackList.IsDeviceInBlackList(same));
        assertNull(BlackList.IsDeviceInBlackList(other));
        assertNull(BlackList.IsDeviceInBlackList(CameraSupport.device(4660, 22137, "Maker", "Grabber", "S1")));
        // Bits 2, 3 and 4 each alone still match the identical device and reject both the other
        // one and the one without name strings.
        for (int bit = 2; bit <= 4; bit++) {
            item.Mask = 1 << bit;
            assertSame(item, BlackList.IsDeviceInBlackList(same));
            assertNull(BlackList.IsDeviceInBlackList(other));
            assertNull(BlackList.IsDeviceInBlackList(unnamed));
        }
        // The device's version as Android gives it
        item.Mask = 1 << 5;
        // With bit 5, version 1.00 matches the device CameraSupport.device builds and 2.00 does
        // not.
        item.Version = "1.00";
        assertSame(item, BlackList.IsDeviceInBlackList(same));
        item.Version = "2.00";
        assertNull(BlackList.IsDeviceInBlackList(same));
        // The app's own device is never blacklisted.
        item.Mask = 0;
        // Even mask 0, which matched any device above, leaves this one unmatched.
        assertNull(BlackList.IsDeviceInBlackList(CameraSupport.device(7119, 11417, "Maker", "CA FLINT", "S1")));
        BlackList.blacklist.clear();
        // An empty list matches nothing.
        assertNull(BlackList.IsDeviceInBlackList(same));
    }

    @Test
    public void checkSNRefusesAWrongPrefixLengthOrDash() {
        // Each serial breaks one rule: a DA04 prefix, a last group one letter short, a 0 where a
        // dash goes; null is refused too, without throwing.
        assertFalse(Utils.CheckSN("DA04AB-CDEFGH-IJKLMN-OPQRST-UVWXYZ"));
        assertFalse(Utils.CheckSN("DA02AB-CDEFGH-IJKLMN-OPQRST-UVWXY"));
        assertFalse(Utils.CheckSN("DA03AB-CDEFGH0IJKLMN-OPQRST-UVWXYZ"));
        assertFalse(Utils.CheckSN(null));
    }
}
