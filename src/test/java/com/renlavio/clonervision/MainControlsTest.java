/*
 * Checks the main screen's own controls under Robolectric with no camera attached: the resolution
 * picker, the mute button with its warning and tip, the help, buy, demo and tip links, and the
 * back-press quit message. Each test gets application state from UiSupport.start and a
 * MainActivity newly built through create, start and resume. A setting change is checked twice,
 * once in the value stored through the application and once in the views. A restart of the screen
 * shows as the activity finishing and as the next activity it starts.
 */
package com.renlavio.clonervision;

import static com.renlavio.clonervision.UiSupport.next;
import static com.renlavio.clonervision.UiSupport.pick;
import static com.renlavio.clonervision.UiSupport.stored;
import static com.renlavio.clonervision.UiSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen's own controls, with no camera attached. */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {
    private GlobalValue app;
    private MainActivity main;

    @Before
    public void setUp() {
        // The application is prepared before the activity is built, so the activity is created
        // against that state.
        app = UiSupport.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the resource id the mute button's drawable was created from, which tells the mute
     * style from the unmute style.
     */
    private static int icon(MainActivity main) {
        return shadowOf(((ImageButton) main.findViewById(R.id.mutebtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resolutionPickerSavesAndRestartsTheScreen() throws Exception {
        main.findViewById(R.id.aspecttext).performClick();
        // Chooses the third entry of the picker the label opened; index 2 is stored, the label
        // reads 480P with a down arrow, and the screen finishes to start a new MainActivity.
        pick(2);
        assertEquals(2, stored(app, R.string.videores));
        assertEquals("480P \u25BC", UiSupport.text(main, R.id.aspecttext));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class, next(main).getClass());
    }

    @Test
    public void muteButtonEnablesAudioWithTheTipOnceAndDisablesInPlace() throws Exception {
        // At first audio is off: the mute style shows and the warning icon is hidden.
        assertEquals(R.drawable.btn_style_mute, icon(main));
        assertEquals(View.GONE, main.findViewById(R.id.mutewarnicon).getVisibility());
        // Turning audio on stores 1, shows the preview tip and finishes the screen so it restarts.
        main.findViewById(R.id.mutebtn).performClick();
        assertEquals(1, stored(app, R.string.audiowhilerec));
        assertEquals(View.VISIBLE, main.findViewById(R.id.previewtip).getVisibility());
        assertTrue(main.isFinishing());

        // The restarted screen shows the unmute style and the warning icon, and tapping the
        // warning shows the tip again.
        MainActivity again = next(main);
        assertEquals(R.drawable.btn_style_unmute, icon(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.mutewarnicon).getVisibility());
        again.findViewById(R.id.mutewarnicon).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.previewtip).getVisibility());

        // A screen built directly here: turning audio off stores 0, switches the icon back, hides
        // the warning and starts no activity.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        third.findViewById(R.id.mutebtn).performClick();
        assertEquals(0, stored(app, R.string.audiowhilerec));
        assertEquals(R.drawable.btn_style_mute, icon(third));
        assertEquals(View.GONE, third.findViewById(R.id.mutewarnicon).getVisibility());
        assertNull(shadowOf(third).getNextStartedActivity());
        // Enabled a second time: no tip, but the restart.
        third.findViewById(R.id.mutebtn).performClick();
        assertEquals(View.GONE, third.findViewById(R.id.previewtip).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpBuyDemoAndOchLinksOpenTheirPages() {
        // Each entry is a string resource tapped on the screen, paired with the page the Browser
        // activity must get in its url extra.
        int[] links = {R.string.help, R.string.buy, R.string.demo, R.string.och_tip};
        String[] pages = {"https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=how_to_connect&utm_medium=cover",
                "https://www.vendor.example/store.html?utm_source=app&utm_campaign=flint_purchase_promo&utm_medium=cover_buylink",
                "https://www.youtube.com/embed/koiiPmYyVxI",
                "https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=och_resolve&utm_medium=och_promopt"};
        for (int i = 0; i < links.length; i++) {
            tap(main, links[i]);
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(Browser.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("url"));
            // Only the demo, at index 2, carries orientation 1; the others have no such extra, so
            // the default -1 comes back.
            assertEquals(i == 2 ? 1 : -1, page.getIntExtra("orientation", -1));
        }
    }

    @Test
    public void backShowsTheQuitMessageAndAgainAfterTwoSeconds() throws Exception {
        // The first press only shows the quit message, so exactly one toast has been shown.
        main.onBackPressed();
        assertEquals(app.getString(R.string.press_back_to_quit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Past 2 s on both the real and the main looper's clock, so this press cannot quit.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        // The second press, over two seconds later, shows the message again instead of finishing.
        assertTrue(!main.isFinishing());
    }
}
