package com.renlavio.clonervision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.TwitchApi;
import standin.VendorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, as Android would: the MAIN/LAUNCHER activity, then
 * each activity it starts, letting time pass on the main looper. Saves a PNG of every screen it
 * shows under target/screens. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The vendor's server and Twitch's API are the stand-ins, on this machine; the vendor's
        // documents are whatever a tester puts in target/vendor.
        File documents = new File("target/vendor");
        documents.mkdirs();
        System.setProperty("vendor.server", VendorServer.start(documents));
        System.setProperty("twitch.api", TwitchApi.start("rtmp://127.0.0.1:1935/live"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        File out = new File("target/screens");
        out.mkdirs();
        Activity activity = null;
        int n = 1;
        for (; intent != null; n++) {
            Class<? extends Activity> type = Class.forName(info != null ? info.activityInfo.name
                    : intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            save(activity, new File(out, n + "-" + type.getSimpleName() + ".png"));
            // Follows the next screen of this app; what is left to the system (a permission
            // request, another app) is only named.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null)
                System.out.println("Launcher: " + type.getSimpleName() + " asked the system for " + intent.getAction());
            info = null;
        }
        // -Dlaunch.camera=true: the UVC camera stand-in is plugged in and its use allowed, as a
        // user would; the display's picture of the preview is saved beside the screen.
        if (Boolean.getBoolean("launch.camera") && activity instanceof MainActivity) {
            CameraSupport.plug(CameraSupport.device());
            CameraSupport.awaitFrames(30);
            CameraSupport.idle(1000);
            save(activity, new File(out, n + "-MainActivity-camera.png"));
            ((MainActivity) activity).getCameraHandler().captureStill(1, new File(out, n + "-preview.png").getAbsolutePath());
            CameraSupport.idle(500);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Launcher: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
