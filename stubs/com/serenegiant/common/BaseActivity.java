/*
 * The onCreate call starts a worker thread that queueEvent posts to and onDestroy ends; each
 * permission check only reports whether the permission is granted, whereas the library's checks
 * also ask the user.
 */
package com.serenegiant.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the UVC camera library's common BaseActivity: the app's own BaseActivity plus a
 * worker thread for queued camera tasks and the runtime-permission checks.
 */
public class BaseActivity extends com.renlavio.clonervision.BaseActivity {

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread("BaseActivity worker");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Runs task on the worker thread after delayMillis.
     */
    protected void queueEvent(Runnable task, long delayMillis) {
        mWorkerHandler.postDelayed(task, delayMillis);
    }

    protected boolean checkPermissionCamera() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    protected boolean checkPermissionAudio() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    protected boolean checkPermissionWriteExternalStorage() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected boolean checkPermissionGetAccount() {
        return hasPermission(Manifest.permission.GET_ACCOUNTS);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
