package com.renlavio.clonervision;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.serenegiant.usb.CameraDialog;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen. It handles Facebook, Google and Twitch live setup through activity results, and
 * the two floating menus for capture and effects.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,
        GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
    CallbackManager callbackManager;
    private long statisticstarttime = 0;

    private boolean bOchHasOccured = false;
    
    public String rtmpurl = "";
    public String rtmpplaypath = "";
    MediaAudioEncoder.ResultCallBack dbcallback = null;
    private int currentlivemode =-1;

    /**
     * The order must match iLivePrivacy: 0 is everyone, 1 is friends, 2 is only me. Each entry is
     * a JSON object that is URL-encoded into the privacy query parameter.
     */
    final String []facebookprivacylist = new String[]{"{\"value\":\"EVERYONE\"}","{\"value\":\"ALL_FRIENDS\"}","{\"value\":\"SELF\"}"};
    FloatingActionButton readyButton,effectButton;
    FloatingActionMenu rightLowerMenu,leftLowerMenu;

    Dialog liveCustomDialog;

    UpdateManager mUpdateManager = null;
    /**
     * Runs off the UI thread because it does network I/O. A null or empty reply leaves the stored
     * blacklist as it is, and any exception is only printed.
     */
    public class CheckBlackListThread implements Runnable {
        @Override
        public void run() {
            try {
                String result = HttpRequest.QueryBlackList();
                if(result != null && result.length() !=0){
                    BlackList.UpdateBlackList(MainActivity.this,result);
                    Log.e("MainActivity","BlackList.UpdateBlackList=====");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request_permissions();
        // Keeps the display awake for the whole activity, so preview and streaming are not cut by
        // screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.v("MainActivity", "onCreate:");
        setContentView(R.layout.activity_main);

        ImageView iHelpView = (ImageView) findViewById(R.id.helpanim);
        iHelpView.setBackgroundResource(R.drawable.helpanim);
        AnimationDrawable frameAnimation1 =
                (AnimationDrawable) iHelpView.getBackground();
        frameAnimation1.start();

        ImageView ircorderview = (ImageView)findViewById(R.id.recorderanim);
        ircorderview.setBackgroundResource(R.drawable.recorderanim);
        AnimationDrawable framAnimationView2= (AnimationDrawable) ircorderview.getBackground();
        framAnimationView2.start();

        //timing statistics practice
        statisticstarttime = SystemClock.uptimeMillis();

        String modelname = Build.MODEL;
        String betaversion = Build.VERSION.SDK;
        String osrelease = Build.VERSION.RELEASE; //安卓系统的release版本号
        String deviceproducer = Build.MANUFACTURER; // 手机制造商
        bOchHasOccured = false;
        ((NumberProgressBar)findViewById(R.id.micprogress)).setMax(100);
        // The encoder may report the level off the UI thread, so the bar update is posted to the
        // UI thread. The bar max is 100, so results are shown on a 0–100 scale.
        dbcallback = new MediaAudioEncoder.ResultCallBack() {
            @Override
            public void callback(final int dbresult) {
                MainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        ((NumberProgressBar)findViewById(R.id.micprogress)).setProgress(dbresult);
                    }
                });
            }
        };

        final LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Creating a live video needs publish permission, not only read permission.
        loginButton.setPublishPermissions(Arrays.asList("publish_actions"));

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // callbackManager must exist before any activity result arrives, because the default
        // branch of onActivityResult uses it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        // The user id, not the token string, is the Graph node the live video is
                        // created under.
                        String accesstoken = accessToken.getUserId();

                        GraphRequest request = null;
                        try {
                            Log.e("MainActivity", "requist: /"+accesstoken + "/live_videos?" +
                                    "title=" + Utils.toURLEncoded(((GlobalValue)getApplication()).cLiveTitle) +
                                    "&description=" +Utils.toURLEncoded(((GlobalValue)getApplication()).cLiveDescription) +
                                    "&privacy="  + Utils.toURLEncoded(facebookprivacylist[((GlobalValue)getApplication()).iLivePrivacy]));
                            request = GraphRequest.newPostRequest(
                                    accessToken,
                                    "/" + accesstoken + "/live_videos?title=" +  Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) +
                                            "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) +
                                            "&privacy=" + Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy])  ,
                                    new JSONObject("{}"),
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            Log.e("MainActivity", response + "");
                                            // getJSONObject gives null on an error reply, and then
                                            // nothing further happens for this attempt.
                                            JSONObject data = response.getJSONObject();
                                            if (data != null) {
                                                try {
                                                    String id = data.getString("id");
                                                    String urlRtmp = data.getString("stream_url");
                                                    Log.e("MainActivity", "liveid: " + id + "");
                                                    // split the stream url into the server part (up to "/rtmp/") and the play path
                                                    int nindex = urlRtmp.indexOf("/rtmp/");
                                                    int iurlindex = nindex + 6;
                                                    rtmpurl = urlRtmp.substring(0,iurlindex);
                                                    rtmpplaypath = urlRtmp.substring(iurlindex,urlRtmp.length());
                                                    // The live video id from the first reply is used to
                                                    // ask for its public permalink. The dialog opens
                                                    // only after this second reply arrives.
                                                    GraphRequest.newGraphPathRequest(
                                                            accessToken,
                                                            "/" + id + "?fields=permalink_url",
                                                            new GraphRequest.Callback() {
                                                                @Override
                                                                public void onCompleted(GraphResponse response) {
                                                                    // The Facebook session is dropped on every permalink
                                                                    // reply, whether or not it carries data. Each live
                                                                    // setup therefore goes through login again.
                                                                    LoginManager.getInstance().logOut();
                                                                    JSONObject data = response.getJSONObject();
                                                                    if (data != null) {
                                                                        try {
                                                                            String surl = data.getString("permalink_url");
                                                                            ((GlobalValue)getApplication()).LiveAddress = "https://www.facebook.com" + surl;
                                                                            runOnUiThread(new Runnable(){
                                                                                @Override
                                                                                public void run(){
                                                                                    // rtmpurl and rtmpplaypath were set by the outer
                                                                                    // callback before this request was sent, so they
                                                                                    // already hold this stream's values.
                                                                                    BeforeLiveDialog(rtmpurl, rtmpplaypath);
                                                                                }
                                                                            });

                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                            // -1 is the initial value of currentlivemode, so
                                                                            // each failure path returns to the no-live-mode
                                                                            // state.
                                                                            currentlivemode = -1;
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                    ).executeAsync();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    currentlivemode = -1;
                                                }

                                            }
                                        }
                                    });
                        } catch (JSONException err) {
                            Log.e("MainActivity", "" + err);
                            err.printStackTrace();
                            currentlivemode = -1;
                        }
                        Log.e("MainActivity", "request.executeAsync executed.");
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        Log.i("MainActivity", "login canceled");
                        currentlivemode = -1;

                    }

                    @Override
                    public void onError(FacebookException e) {
                        currentlivemode = -1;
                        Log.i("MainActivity", "login error.");

                    }
                });
        // The blacklist query starts on every onCreate and is not awaited, so the UI does not
        // depend on its result.
        CheckBlackListThread llfault = new CheckBlackListThread();
        new Thread(llfault).start();

        final ImageView iconReadyButton = new ImageView(this);
        iconReadyButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_ready));

        int servBtnSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int servBtnMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
        FrameLayout.LayoutParams servBtnParams = new FrameLayout.LayoutParams(servBtnSize, servBtnSize);
        servBtnParams.setMargins(servBtnMargin, servBtnMargin, servBtnMargin, servBtnMargin);
        iconReadyButton.setLayoutParams(servBtnParams);

        int servContentSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int servContentMargin = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        FrameLayout.LayoutParams servContentParams = new FrameLayout.LayoutParams(servContentSize, servContentSize);
        servContentParams.setMargins(servContentMargin, servContentMargin, servContentMargin, servContentMargin);

        readyButton = new FloatingActionButton.Builder(this)
                .setContentView(iconReadyButton, servContentParams)
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
                .setPosition(3)
                .setLayoutParams(servBtnParams)
                .build();
        // The anchor buttons start hidden, so their menus cannot be opened until other code makes
        // them visible.
        readyButton.setVisibility((View.GONE));
        final ImageView iconSend = new ImageView(this);    // Create an icon
        iconSend.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_share));

        final ImageView iconLive = new ImageView(this);    // Create an icon
        iconLive.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_live));

        final ImageView iconRec = new ImageView(this);    // Create an icon
        iconRec.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_rec));

        SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(this);
        rLSubBuilder.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int blueContentMargin = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
        // -1,-1 is MATCH_PARENT. The second setLayoutParams on the builder replaces the first,
        // while blueContentParams are still passed as the content params for each icon below.
        FrameLayout.LayoutParams blueContentParams = new FrameLayout.LayoutParams(-1,-1);
        blueContentParams.setMargins(blueContentMargin, blueContentMargin, blueContentMargin, blueContentMargin);
        rLSubBuilder.setLayoutParams(blueContentParams);
        int blueSize = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
        FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSize, blueSize);
        rLSubBuilder.setLayoutParams(blueParams);

        // One builder is reused for all sub-buttons. Each build() takes the content view set just
        // before it, so the set-then-build order must be kept.
        SubActionButton SendButton = rLSubBuilder.setContentView(iconSend,blueContentParams).build();
        SubActionButton LiveButton = rLSubBuilder.setContentView(iconLive,blueContentParams).build();
        SubActionButton RecButton = rLSubBuilder.setContentView(iconRec,blueContentParams).build();

        int redRadius = getResources().getDimensionPixelSize(R.dimen.red_action_menu_radius);
        // Sub-buttons are laid out along the arc in the order they are added: Rec, then Live, then
        // Send, spread over the 100 degrees between the two angles.
        rightLowerMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(RecButton)
                .addSubActionView(LiveButton)
                .addSubActionView(SendButton)
                .setRadius(redRadius)
                .setStartAngle(230)
                .setEndAngle(130)
                .attachTo(readyButton)
                .build();
        //**************重要，此处为分享的点击事件***************
        SendButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
               final String []xxx =new String[]{getString(R.string.share_small_video_file),getString(R.string.share_gif_imag)};
               runOnUiThread(new Runnable(){
                 @Override
                 public void run() {
                     showPopupMenu(xxx,new BaseActivity.ResultCallBack3(){
                         @Override
                         public void callback(int index) {
                             // Index 0 is the short video entry and any other index is the GIF
                             // entry, matching the order of xxx.
                             if ( index == 0 ){
                                 onLowRecordClicked(null);

                             } else {
                                 onGifSnapShotClicked(null);
                             }
                         }
                     });
                     rightLowerMenu.close(true);
                 }
                });
            }
        });
        //***********重要：此处为直播的点击事件**********************//
        LiveButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Utils.ReportEventToFireBase((GlobalValue)getApplication(),"Live button","Live button was clicked","click");
                        // When iAudioWhileRec is 1, the user is warned before going live.
                        // Cancelling leaves the menu open and does nothing else.
                        if(((GlobalValue)getApplication()).iAudioWhileRec == 1){
                            showAlert2(getString(R.string.there_noise_recorded),getString(R.string.keep_going),getString(R.string.cancel),new BaseActivity.ResultCallBack(){
                                @Override
                                public void callback(boolean isYes) {
                                    if(isYes){
                                        // The mute icon is refreshed before the live dialog opens,
                                        // so it matches the audio setting chosen in the warning.
                                        SetMuteImagIcon();
                                        OpenSelectLiveDialog();
                                        rightLowerMenu.close(true);
                                    }
                                }
                            });
                        }else{
                            OpenSelectLiveDialog();
                            rightLowerMenu.close(true);
                        }
                    }
                });
            }
        });
        //****************录制***********************
        RecButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Same confirmation as the live button. Recording starts only after
                        // confirmation or when no warning is needed.
                        if(((GlobalValue)getApplication()).iAudioWhileRec == 1){
                            showAlert2(getString(R.string.there_noise_recorded),getString(R.string.keep_going),getString(R.string.cancel),new BaseActivity.ResultCallBack(){
                                @Override
                                public void callback(boolean isYes) {
                                    if(isYes){
                                        onHightRecordClicked(null);
                                        rightLowerMenu.close(true);
                                        // Preview controls are hidden and recording controls shown
                                        // only after recording has been started.
                                        ShowPreviewControls(0);
                                        ShowRecordingControls(1);
                                    }
                                }
                            });
                        }else{
                            onHightRecordClicked(null);
                            rightLowerMenu.close(true);
                            ShowPreviewControls(0);
                            ShowRecordingControls(1);
                        }

                    }
                });

            }
        });
        rightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // Rotate the icon of readyButton 45 degrees clockwise
                readyButton.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
                animation.start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Rotate the icon of readyButton 45 degrees counter-clockwise
                readyButton.setRotation(45);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
                animation.start();
            }
        });
        final ImageView iconEffect = new ImageView(this);    // Create an icon
        iconEffect.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_wand));

        int rlButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size1);
        int rlbButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
        FrameLayout.LayoutParams rlSemiBtnParams = new FrameLayout.LayoutParams(rlButtonSize, rlButtonSize);
        rlSemiBtnParams.setMargins(rlbButtonMargin, rlbButtonMargin, rlbButtonMargin, rlbButtonMargin);
        iconEffect.setLayoutParams(rlSemiBtnParams);

        int rlSemiContentSize = getResources().getDimensionPixelSize(R.dimen.red_action_button_content_size);
        int rlSemiContentMargin = getResources().getDimensionPixelSize(R.dimen.red_action_button_content_margin);
        FrameLayout.LayoutParams rlSemiContentParams = new FrameLayout.LayoutParams(rlSemiContentSize, rlSemiContentSize);
        rlSemiContentParams.setMargins(rlSemiContentMargin, rlSemiContentMargin, rlSemiContentMargin, rlSemiContentMargin);

        effectButton = new FloatingActionButton.Builder(this)
                .setContentView(iconEffect, rlSemiContentParams)
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
                .setPosition(7)
                .setLayoutParams(rlSemiBtnParams)
                .build();
        // Hidden for the same reason as readyButton.
        effectButton.setVisibility((View.GONE));

        final ImageView iconBrightness = new ImageView(this);// Create an icon
        iconBrightness.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_brightness));

        final ImageView iconWaterMark = new ImageView(this);    // Create an icon
        iconWaterMark.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_watermark));

        final ImageView iconWand = new ImageView(this);// Create an icon
        iconWand.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_effect));

        final ImageView iconDraw = new ImageView(this);    // Create an icon
        iconDraw.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_write));
        SubActionButton brightButton = rLSubBuilder.setContentView(iconBrightness, blueContentParams).build();
        SubActionButton waterButton = rLSubBuilder.setContentView(iconWaterMark, blueContentParams).build();
        SubActionButton wandButton = rLSubBuilder.setContentView(iconWand, blueContentParams).build();
        SubActionButton drawButton = rLSubBuilder.setContentView(iconDraw, blueContentParams).build();

        // The effect menu opens on the arc from 60 to -60 degrees, in the order draw, wand,
        // watermark, brightness.
        leftLowerMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(drawButton)
                .addSubActionView(wandButton)
                .addSubActionView(waterButton)
                .addSubActionView(brightButton)
                .setRadius(redRadius)
                .setStartAngle(60)
                .setEndAngle(-60)
                .attachTo(effectButton)
                .build();
        brightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only prints a stack trace for logging. Nothing is thrown, so the click goes
                // on.
                new Exception("this is a log").printStackTrace();
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        OnBCSSettingDialog();
                        leftLowerMenu.close(true);
                    }
                });

            }
        });
        waterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        OpenWaterMarkDialog();
                        leftLowerMenu.close(true);
                    }
                });
            }
        });

        wandButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    OnVideoEffectDialog();
                    leftLowerMenu.close(true);
                       }
                  });
            }
        });

        drawButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onWindowFocusChanged","=======================");
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Pen mode hides both preview and recording controls before showing the
                        // pen layout.
                        ShowPreviewControls(0);
                        ShowRecordingControls(0);
                        showPenLayout(1);
                        leftLowerMenu.close(true);

                    }
                });

            }
        });




        leftLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // Rotate the icon of effectButton 45 degrees clockwise
                effectButton.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
                animation.start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Rotate the icon of effectButton 45 degrees counter-clockwise
                effectButton.setRotation(45);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
                animation.start();
            }
        });
        SetMuteImagIcon();


        // Picture-in-picture starts only when the saved switch is 1 and camera permission is
        // already granted. Otherwise the preview is not prepared here.
        if( ((GlobalValue) getApplication()).iCameraSwitch == 1 && checkPermissionCamera()) {
            ReadyPip();
            StartPip();


        }
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo(true);

    }
    //*******************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: {
                if (resultCode == -1) {
                    String uiText = data.getStringExtra("result");
                    int nPos = uiText.lastIndexOf("/");
                    if (nPos != -1) {
                        // The fields are looked up in liveCustomDialog, so this result is only
                        // used while that dialog exists.
                        EditText editTextrtmpurl = (EditText) liveCustomDialog.findViewById(R.id.rtmpurl);
                        editTextrtmpurl.setText(uiText.substring(0, nPos + 1));
                        EditText editTextstreamkey = (EditText) liveCustomDialog.findViewById(R.id.streamkey);
                        editTextstreamkey.setText(uiText.substring(nPos + 1, uiText.length()));
                    }

                }

            }
            break;
            // The Google sign-in outcome is read from the returned intent and passed to
            // handleSignInResult.
            case 100: { // Google sign-in
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
            break;
            case 101: {
                try {
                    Bundle bundle = data.getExtras();
                    String access_token = bundle.getString("accesstoken");
                    Log.e("Twitch token url","Twitch access_token received");
                    showProgress(getString(R.string.connecting));
                   // The Twitch live setup runs on its own thread, with the progress indicator
                   // shown first. Exceptions here, such as missing extras, are swallowed and no
                   // thread is started.
                   Thread setLiveThread = new Thread( new SetTwitchLiveThread(access_token));
                   setLiveThread.start();
                }catch (Exception e){

                }
            }
            break;
            case 102:
                // A null intent means no image was returned. The settings are saved only when a
                // new watermark image was stored.
                if( data != null ){
                    ((GlobalValue)getApplication()).iWaterMarkImage = saveTrimedIcon(data);
                    Utils.SaveSettings((GlobalValue)getApplication(),this);
                }
                break;
            // 103 is consumed here on purpose so it does not reach the Facebook callbackManager.
            case 103:
                break;
            default:
                // Every request code not handled above, including Facebook login results, is
                // passed to callbackManager. This is how the login callback registered in onCreate
                // gets its result.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
//============================================================
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = extras.getParcelable("data");
            new BitmapDrawable(bitmap);
        }
    }
}
