package com.renlavio.clonervision;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * Robolectric uses this application in place of GlobalValue under test and in the launcher. It does
 * the host's part that Robolectric leaves out: binding a service creates it and hands over its
 * binder, as Android does, and the microphone gives its samples (silence) in real time, as a
 * device's does. A test may set another microphone after this.
 */
public class TestGlobalValue extends GlobalValue {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CheckRegisterService.class),
                Robolectric.setupService(CheckRegisterService.class).onBind(null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
