package com.renlavio.clonervision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message cancels the one on screen. Each toast is cancelled
 * after its duration in ms, which the system caps at its long toast time.
 */
public class ToastUtil {

    private static Toast mToast;

    public static void showMessage(Context context, String msg, int duration) {
        CancelMessage();
        final Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
        mToast = toast;
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }

    public static void CancelMessage() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
