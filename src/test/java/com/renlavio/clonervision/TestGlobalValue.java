package com.renlavio.clonervision;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this application in place of GlobalValue under test and in the launcher. It does
 * the host's part that Robolectric leaves out: binding a service creates it and hands over its
 * binder, as Android does.
 */
public class TestGlobalValue extends GlobalValue {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CheckRegisterService.class),
                Robolectric.setupService(CheckRegisterService.class).onBind(null));
    }
}
