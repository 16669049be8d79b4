/*
 * Settings menu screen. Each click handler opens one settings screen, except the register handler,
 * which first checks the shared registration flag. The register row is hidden when the screen is
 * created. The audio source label is filled in every onResume from the shared application state,
 * so a change made in the audio device screen shows when the user comes back here.
 */
package com.renlavio.clonervision;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        RelativeLayout registerlayout = (RelativeLayout) findViewById(R.id.registerlayout);
        // The register row is hidden from the start, so onRegisterClicked only runs if something
        // else in the layout is wired to it.
        registerlayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filling the label here rather than in onCreate refreshes it after returning from
        // AudioDeviceSetting.
        initSettings();
    }

    public void onAboutClicked(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void OnAudioDeviceClicked(View view) {
        Intent intent = new Intent(this, AudioDeviceSetting.class);
        startActivity(intent);
    }

    public void OnCaptureVideoClicked(View view) {
        Intent intent = new Intent(this, CaptureVideo.class);
        startActivity(intent);
    }

    public void OnLiveVideoClicked(View view) {
        Intent intent = new Intent(this, VideoLive.class);
        startActivity(intent);
    }

    public void OnSnapShotClicked(View view) {
        Intent intent = new Intent(this, CapturePicture.class);
        startActivity(intent);
    }

    public void OnVideoLiveClicked(View view) {
        Intent intent = new Intent(this, VideoLive.class);
        startActivity(intent);
    }

    public void OnLiveShareClicked(View view) {
        Intent intent = new Intent(this, Share.class);
        startActivity(intent);
    }

    public void OnVideoStyleClicked(View view) {
        Intent intent = new Intent(this, VideoStyle.class);
        startActivity(intent);
    }

    public void OnWaterMarkClicked(View view) {
        Intent intent = new Intent(this, WaterMark.class);
        startActivity(intent);
    }

    public void OnVideoDeviceClicked(View view) {
        Intent intent = new Intent(this, VideoDeviceSetting.class);
        startActivity(intent);
    }

    public void onRegisterClicked(View view) {
        // Any nonzero iRegistation counts as registered: the alert is shown and the register
        // screen is not opened.
        int reg = ((GlobalValue) getApplication()).iRegistation;
        if (reg != 0) {
            showAlert1("您的软件已经注册成功，无需重新注册.", "确定");
            return;
        }
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    // 设置一些设置项目
    private void initSettings() {
        TextView audiodevicename = (TextView) findViewById(R.id.audiodevicename);
        // The array order maps the stored index: 0 shows usb_port and 1 shows microphone.
        String[] audiolist = {getString(R.string.usb_port), getString(R.string.microphone)};
        int iAudioSource = ((GlobalValue) getApplication()).iAudioSource;
        // iAudioSource is used directly as the index, so it must be 0 or 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        audiodevicename.setText(audiolist[iAudioSource]);
    }
}
