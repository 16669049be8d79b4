/*
 * Two Robolectric tests check that the app starts. The first launches the splash screen and
 * expects it to raise the application's use count and create four folders under external storage.
 * After two seconds of main-looper time, the splash should have started MainActivity and be
 * finishing, and MainActivity should show its help tip. The second test loads the settings, opens
 * every activity the package declares, and inflates every layout file through the R.layout field
 * of the same name.
 */
package com.renlavio.clonervision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashCountsTheUseCreatesTheFoldersAndReachesMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // One splash launch is expected to leave the count at exactly 1.
        assertEquals(1, ((GlobalValue) app).iUsedCount);
        for (String dir : new String[] {"video", "snap", "gif", "thumb"})
            assertTrue(dir, new File(Environment.getExternalStorageDirectory(), "RenlaVio/" + dir).isDirectory());

        // Moves the main looper's clock ahead by two seconds, which runs any posts delayed up to
        // then, so a timed hand-off from the splash has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds MainActivity from the very intent the splash started, so it gets the same extras.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.helptip).getVisibility());
    }

    @Test
    public void everyActivityOpensAndEveryLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Settings are loaded into the application object before any activity is created.
        Utils.LoadSettings((GlobalValue) app, app);
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Every activity gets a "url" extra of about:blank, so any that reads it has a page
            // that needs no network.
            Intent intent = new Intent().setComponent(new ComponentName(app, info.name)).putExtra("url", "about:blank");
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(SettingActivity.class).setup().get());
        // The path is relative to the working directory, and each file name maps to its R.layout
        // field by dropping ".xml", e.g. main.xml to R.layout.main.
        for (String layout : new File("src/main/res/layout").list())
            assertNotNull(layout, inflater.inflate(R.layout.class.getField(layout.replace(".xml", "")).getInt(null), null));
    }
}
