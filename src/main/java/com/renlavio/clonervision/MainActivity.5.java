package com.renlavio.clonervision;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.serenegiant.usb.CameraDialog;

import java.io.File;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener{
    FloatingActionButton effectButton;
    FloatingActionMenu leftLowerMenu;
    FloatingActionButton readyButton;
    FloatingActionMenu rightLowerMenu;
    Dialog CurOpeningDialog = null;
    private ProgressDialog mProgressDialog;
    private boolean mLiving = false;
    private boolean bShowButtons = false;
    /**
     * -1 means no live target is chosen. The select dialog sets 0 for YouTube, 1 for Facebook, 2
     * for Twitch and 3 for custom, and the stop button resets it to -1.
     */
    private int currentlivemode = -1;

    String BlackListName = "";

    /**
     * Index order is the resolution index stored in iVideoRes: 0 is 1080P, 1 is 720P, 2 is 480P.
     */
    final String[] resitems = {"1080P","720P","480P"};

    public void onCloseAdClicked(View v)
    {
        RelativeLayout adlayout = (RelativeLayout)findViewById(R.id.adlayout);
        adlayout.setVisibility(View.GONE);
        // BlackListName starts empty, so a close before it is set reports the campaign under an
        // empty name.
        Utils.ReportCampaignToFireBase((GlobalValue)getApplication(), BlackListName, "Closed");
        Utils.ReportEventToFireBase((GlobalValue)getApplication(), "closed", "ads was closed", "ads");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.adview) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.ReportCampaignToFireBase((GlobalValue) getApplication(), BlackListName, "clicked");
                Utils.ReportEventToFireBase((GlobalValue) getApplication(), "clicked", BlackListName, "ads");
            }
        }
        // Returning false leaves the touch unconsumed, so the ad view still gets its normal click
        // handling. Only ACTION_DOWN is reported, so one tap logs one click.
        return false;
    }

    /**
     * 0 hides and 1 shows the preview controls, and any other value does nothing. Open floating
     * menus are closed first so they do not stay over the controls as those slide away.
     */
    public void ShowPreviewControls(int show)
    {
        switch (show)
        {
            case 0:
                bShowButtons = false;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                if (rightLowerMenu.isOpen()) {
                    rightLowerMenu.close(true);
                }
                ShowControlsAnimation(0);

                LinearLayout statuslayout = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout.setVisibility(View.GONE);

                break;
            case 1:
                bShowButtons = true;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                if (rightLowerMenu.isOpen()) {
                    rightLowerMenu.close(true);
                }
                ShowControlsAnimation(1);

                ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
                // The stop button is hidden at once, without its slide animation, because it
                // belongs only to the recording state.
                btn.setVisibility(View.GONE);

                OnClosePreviewTips(null);


                LinearLayout statuslayout2 = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout2.setVisibility(View.VISIBLE);

                ImageButton btn2 = (ImageButton)findViewById(R.id.aspectimg);
                btn2.setVisibility(View.VISIBLE);

                LinearLayout muteimg = (LinearLayout)findViewById(R.id.muteimg);
                muteimg.setVisibility(View.VISIBLE);

                TextView btn3 = (TextView)findViewById(R.id.aspecttext);
                btn3.setVisibility(View.VISIBLE);

                TextView btn4 = (TextView)findViewById(R.id.aspecttext);
                // iVideoRes indexes resitems directly and must be 0..2, or this throws. For
                // example, iVideoRes 1 shows "720P ▼".
                btn4.setText(resitems[((GlobalValue)getApplication()).iVideoRes] + " \u25BC");

                ImageView icmicimg = (ImageView)findViewById(R.id.micimg);
                icmicimg.setVisibility(View.GONE);
                NumberProgressBar micpb = (NumberProgressBar)findViewById(R.id.micprogress);
                micpb.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * 0 hides and 1 shows the recording controls, and any other value does nothing.
     */
    public void ShowRecordingControls(int show)
    {
        switch (show)
        {
            case 0:
                bShowButtons = false;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                ShowRecordingControlsAnimation(0);

                break;
            case 1:
                bShowButtons = true;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }

                LinearLayout rightlayout = (LinearLayout)findViewById(R.id.rightLayout);
                // The side layouts and the ready button are hidden at once, without animation,
                // before the recording animation brings in the effect and stop buttons.
                rightlayout.setVisibility(View.GONE);
                LinearLayout leftlayout = (LinearLayout)findViewById(R.id.leftLayout);
                leftlayout.setVisibility(View.GONE);

                readyButton.setVisibility(View.GONE);

                ShowRecordingControlsAnimation(1);

                OnClosePreviewTips(null);

                LinearLayout statuslayout2 = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout2.setVisibility(View.VISIBLE);

                ImageButton btn2 = (ImageButton)findViewById(R.id.aspectimg);
                btn2.setVisibility(View.GONE);

                LinearLayout muteimg = (LinearLayout)findViewById(R.id.muteimg);
                muteimg.setVisibility(View.VISIBLE);

                TextView btn3 = (TextView)findViewById(R.id.aspecttext);
                btn3.setVisibility(View.GONE);

                ImageView micimg = (ImageView)findViewById(R.id.micimg);
                micimg.setVisibility(View.VISIBLE);

                NumberProgressBar micpb = (NumberProgressBar)findViewById(R.id.micprogress);
                micpb.setVisibility(View.VISIBLE);
                // The mic level bar restarts from 0 each time recording controls appear.
                micpb.setProgress(0);

                break;
        }
    }

    /**
     * The live stream and the local recording share this stop button, and mLiving decides which of
     * the two is ended.
     */
    public void onStopButtonClicked(View v) {
        if(mLiving) {
            StopLive();
        } else {
            StartRecord(false);
        }
        currentlivemode = -1;
        // Recording controls are hidden before the preview controls are shown, because both
        // methods change bShowButtons and the player controls, and the preview state must be the
        // one left in effect.
        ShowRecordingControls(0);

        ShowPreviewControls(1);
    }

    public void OnClosePreviewTips(View v) {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.previewtip);
        layout.setVisibility(View.GONE);
    }

    /**
     * 0 slides the preview controls out and any other value slides them in. Every animation is
     * forced to 300 ms, whatever the XML sets, so the four views move together.
     */
    public void ShowControlsAnimation(int state) {
        if(state == 0) {
            //hide
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            // Returns early if the controls are already gone, so a second hide does not replay the
            // slide-out animations.
            if(player.getVisibility() == View.GONE) return;
            Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (leftLowerMenu.isOpen()) {
                        leftLowerMenu.close(true);
                    }
                    if (rightLowerMenu.isOpen()) {
                        rightLowerMenu.close(true);
                    }
                    RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
                    // The player container is set to GONE only when the left slide ends, so the
                    // outgoing views stay drawn while they animate.
                    player.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
            layout.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.rightLayout);
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout = (LinearLayout)findViewById(R.id.rightLayout);
            layout.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    readyButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            readyButton.startAnimation(slideOut);
        } else {
            //show
            Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            // The container and each view are made VISIBLE before startAnimation, because a view
            // that is GONE does not draw its animation. The onAnimationEnd handlers only confirm
            // that state.
            player.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.rightLayout);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout = (LinearLayout)findViewById(R.id.rightLayout);
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.setVisibility(View.VISIBLE);
            effectButton.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    readyButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            readyButton.setVisibility(View.VISIBLE);
            readyButton.startAnimation(slideIn);

        }
    }

    /**
     * 0 slides out the effect and stop buttons and any other value slides them in, each at 300 ms.
     */
    public void ShowRecordingControlsAnimation(int state) {
        if(state == 0) {
            //hide
            if(effectButton.getVisibility() == View.GONE) return;
            Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageButton layout = (ImageButton) findViewById(R.id.stopbutton);
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
            btn.startAnimation(slideOut);


        } else {
            //show
            Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                    RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
                    player.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The player container must be visible before its child buttons animate in, or they
            // stay hidden inside it.
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            player.setVisibility(View.VISIBLE);
            effectButton.setVisibility(View.VISIBLE);
            effectButton.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageButton layout = (ImageButton)findViewById(R.id.stopbutton);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
            btn.setVisibility(View.VISIBLE);
            btn.startAnimation(slideIn);
         }
    }
    /**
     * This shows the play, share and delete dialog for a finished recording. A name containing
     * ".gif" is handled as an image and any other file as a video.
     */
    public void RecVideoFinished(Files recordedfile) {
        final Files file = recordedfile;
        final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);


        d.setContentView(R.layout.recsharedialog);
        ImageButton close = (ImageButton) d.findViewById(R.id.closedialog);
        final ImageView preview = (ImageView) d.findViewById(R.id.preview);
        ImageButton play = (ImageButton) d.findViewById(R.id.playbutton);
        ImageButton share = (ImageButton) d.findViewById(R.id.sharebutton);
        ImageButton delete = (ImageButton) d.findViewById(R.id.deletebutton);

        // The type test is a substring match on ".gif" anywhere in the name, not just at the end,
        // so "clip.gif.mp4" takes the image path. Every branch below repeats this same test, so
        // change them together.
        if(file.getName().indexOf(".gif") >= 0) {
            // The full path is getPath() plus getName() with no separator added, so getPath() must
            // already end with one.
            preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath()+file.getName(), 320, 180));
        } else {
            preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath()+file.getName(), 320, 180, 1));
        }

        // refresh the thumbnail once the file has been fully written
        new Handler().postDelayed(new Runnable() {
            // This is a second read of the same 320x180 thumbnail with the same size and type
            // rules as the first.
            public void run() {
                if(file.getName().indexOf(".gif") >= 0) {
                    preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath()+file.getName(), 320, 180));
                } else {
                    preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath()+file.getName(), 320, 180, 1));
                }
            }
        }, 1000);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file.getName().indexOf(".gif") >= 0) {
                    File toprocessfile = new File(file.getPath()+file.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    if(Build.VERSION.SDK_INT >= 24) {
                        // setFlags replaces all flags set earlier, so on API 24+ the
                        // FLAG_ACTIVITY_CLEAR_TOP added above is dropped and only the read grant
                        // remains.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile), "image/*");
                    } else {
                        intent.setDataAndType(Uri.fromFile(toprocessfile), "image/*");
                    }
                    startActivity(intent);
                } else {
                    File toprocessfile = new File(file.getPath()+file.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    if(Build.VERSION.SDK_INT >= 24) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile), "video/*");
                    } else {
                        intent.setDataAndType(Uri.fromFile(toprocessfile), "video/*");
                    }
                    startActivity(intent);
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file.getName().indexOf(".gif") >= 0) {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_SEND);
                    File toprocessfile = new File(file.getPath()+file.getName());
                    if(Build.VERSION.SDK_INT >= 24) {
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile));
                        it.setType("image/*");
                    }
                    else {
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toprocessfile));
                        it.setType("image/*");
                    }
                    // A chooser is always shown, so the user picks the target app every time
                    // rather than using a saved default.
                    startActivity(Intent.createChooser(it, getString(R.string.share_file_to)));
                } else {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_SEND);
                    File toprocessfile = new File(file.getPath()+file.getName());
                    if(Build.VERSION.SDK_INT >= 24) {
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile));
                        it.setType("video/*");
                    }
                    else {
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toprocessfile));
                        it.setType("video/*");
                    }
                    startActivity(Intent.createChooser(it, getString(R.string.share_file_to)));
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileUtils.deleteFile(file.getPath()+file.getName());
                ((GlobalValue) getApplication()).FilesList.remove(0);
                Utils.SaveFileList(((GlobalValue)getApplication()), MainActivity.this);

                ToastUtil.showMessage(MainActivity.this, getString(R.string.recorded_removed), 3000);
                d.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                d.dismiss();
            }
        });

        d.show();
        // CurOpeningDialog holds only the most recently shown dialog. Each new dialog overwrites
        // it, and AnimateDialog runs after show().
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * The callback gets the index of the tapped item within items, and a null callback is allowed:
     * the tap then only closes the list.
     */
    public void showPopupMenu(String[] items, final BaseActivity.ResultCallBack3 mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.selectorDialog);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mRCallBack != null) {
                    mRCallBack.callback(which);
                }
            }
        });
        final AlertDialog  alertdialog = builder.create();
        alertdialog.show();
        CurOpeningDialog = alertdialog;
        AnimateDialog(CurOpeningDialog);
    }

    public void OpenSelectLiveDialog() {
        final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);


        d.setContentView(R.layout.liveselectdialog);

        ImageButton youtube = (ImageButton) d.findViewById(R.id.youtube);
        ImageButton facebook = (ImageButton) d.findViewById(R.id.facebook);
        ImageButton twitch = (ImageButton) d.findViewById(R.id.twitch);
        ImageButton custom = (ImageButton) d.findViewById(R.id.custom);

        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the account permission it returns before currentlivemode is set, and the
                // dialog stays open.
                if (!checkPermissionGetAccount()) {
                    return;
                }

                currentlivemode = 0;
                // The progress dialog is shown before LoginYouTube starts, and it is not dismissed
                // here.
                showProgress(getString(R.string.connecting));
                LoginYouTube(null);
                d.dismiss();
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 1;

                // onClick already runs on the UI thread, so runOnUiThread runs this body at once
                // rather than posting it.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgress();

                        showAlert1(getString(R.string.facebook_tips), getString(R.string.got_it), new BaseActivity.ResultCallBack() {
                            @Override
                            public void callback(boolean isok) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Facebook login is started by clicking the LoginButton in
                                        // the activity layout, so the login result comes through
                                        // that button's registered callback.
                                        LoginButton butFBlogin = (LoginButton)findViewById(R.id.login_button);
                                        butFBlogin.performClick();
                                        d.dismiss();
                                        
                                        // Picture-in-picture is turned off for the Facebook path.
                                        // The flag is cleared before SaveSettings, so the stored
                                        // settings record it as off.
                                        if(((GlobalValue)getApplication()).iCameraSwitch == 1) {
                                            ((GlobalValue)MainActivity.this.getApplication()).iCameraSwitch = 0;
                                            StopPip();
                                            destoryPip();
                                            Utils.SaveSettings((GlobalValue)MainActivity.this.getApplication(), MainActivity.this);
                                        }
                                    }
                                });
                            }
                        });
                    }

                });
            }
        });
        twitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 2;

                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_URL, "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token"
                        + "&client_id=" + getString(R.string.twitch_client_id) + "&redirect_uri=http://localhost&scope=channel_read");
                        // Request code 101 marks the Twitch token result, and onActivityResult
                        // must check for the same value. The redirect_uri has to equal the one
                        // registered for the Twitch client id, or the authorize page rejects the
                        // request.
                        startActivityForResult(intent, 101);
                        d.dismiss();
                    }
                });
            }
        });
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 3;

                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        BeforeLiveCustomDialog();
                        d.dismiss();
                    }
                });
            }
        });
        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Any progress dialog still showing is dismissed first, so at most one is tracked in
     * mProgressDialog. This overload is always cancelable.
     */
    protected void showProgress(String msg){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        mProgressDialog.setCancelable(true);
    }

    /**
     * This is the same as showProgress(msg), except the caller decides whether back or an outside
     * tap can cancel it.
     */
    protected void showProgress(String msg, boolean cancel){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        mProgressDialog.setCancelable(cancel);
    }

    protected void dismissProgress(){
        if(mProgressDialog != null){
            // The field is cleared after dismissal, so calling this again, or with nothing
            // showing, does nothing.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

}
