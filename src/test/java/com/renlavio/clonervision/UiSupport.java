package com.renlavio.clonervision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Steps shared by the screen tests: the app as SplashScreen leaves it, and a user's taps. */
final class UiSupport {

    /** Storage mounted, permissions granted, settings loaded; the vendor's server is a closed local port. */
    static GlobalValue start() {
        System.setProperty("vendor.server", "http://127.0.0.1:9");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalValue app = (GlobalValue) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Utils.LoadSettings(app, app);
        return app;
    }

    /** As when the app starts again: every setting forgotten, then loaded as SplashScreen does. */
    static void restart(GlobalValue app) throws Exception {
        for (Field field : GlobalValue.class.getDeclaredFields()) {
            if (field.getType() == int.class) field.setInt(app, 0);
            if (field.getType() == String.class) field.set(app, null);
        }
        Utils.LoadSettings(app, app);
    }

    static int stored(Context app, int key) {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt(app.getString(key), -1);
    }

    /** Taps the view, or the row holding it when the row is what takes the tap. */
    static void tap(View view) {
        row(view).performClick();
    }

    private static View row(View view) {
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** Taps the row or button showing this text. */
    static void tap(Activity activity, int text) {
        find(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && row(view) != null) return row(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses a button of the alert dialog on screen; the dialog hands the press on through the main looper. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the popup menu on screen. */
    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Turns the number picker dialog on screen to the entry showing this text and confirms. */
    static void choose(String entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(entry));
        dialog.findViewById(R.id.button1).performClick();
    }

    /** The screen the activity started, brought up with the intent it sent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The settings screen this row of the settings opens. */
    static <T extends Activity> T fromSettings(int row) throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(settings, row);
        return next(settings);
    }
}
