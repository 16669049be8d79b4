package com.renlavio.clonervision;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Application object holding the settings shared by every screen. Utils.LoadSettings fills the
 * stored ones and Utils.SaveSettings writes them back; the others live only for the process.
 */
public class GlobalValue extends Application {

    public int iEnableBCS;
    public int iBrightness;
    public int iContrast;
    public int iSaturation;

    public int iAudioChannel;
    public int iAudioWhileRec;
    public int iAudioSource;

    public int iVideoRes;
    public int iVideoBitrate;
    public int iVideoDuration;

    public int iShortVideoRes;
    public int iShortVideoBitrate;
    public int iShortVideoDuration;

    public int iSnapShotFormat;

    public int iGifRes;
    public int iGifDuration;

    public int iLiveRes;
    public int iLiveBitrate;
    public int iLivePrivacy;
    public int iLiveSaveOption;
    public String cLiveTitle;
    public String cLiveDescription;

    public int iWaterMarkAlpha;
    public int iWaterMarkPosition;
    public int iWaterMarkColor;
    public int iWaterMarkIndex;
    public String iWaterMarkText;
    public String iWaterMarkImage;

    public int iEffectIndex;

    public int iPenColor;
    public int iPenSize;

    public int iShowRattingFlag;
    public int iUsedCount;

    public int iPopupTips;

    public String TwitchServer;
    public String CustomRtmpUrl;
    public String CustomStreamKey;

    public int iCameraFace;
    public int iCameraPosition;
    public int iCameraWidth;
    public int iCameraHeight;
    public int iCameraAlpha;
    public int iCameraEnableChromaKey;
    public int iCameraChromaKey;
    public int iRegistation;

    // not stored: 1 while the phone camera overlay is on
    public int iCameraSwitch;
    public String LiveAddress;
    public String VideoDeviceName;
    // registration details sent by CheckRegisterService
    public String Name;
    public String Email;
    public String SN;

    public RatingParam ratingParam;
    // Never null: LoadFileList clears it before parsing.
    public ArrayList<Files> FilesList = new ArrayList<Files>();

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
