package com.renlavio.clonervision;

import android.util.Log;

/**
 * Log front used across the app; forwards to android.util.Log.
 */
public class MyLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
