package com.renlavio.clonervision;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.UVCCameraTextureView;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import java.util.List;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    private UVCCameraHandler mCameraHandler;
    NormalDrawBoardView myDrawView;
    /**
     * These are static and not final. They set the size every pen overlay is scaled to.
     */
    static private int PREVIEW_WIDTH = 1920, PREVIEW_HEIGHT = 1080;
    private boolean mRecording = false;
    Dialog CurOpeningDialog = null;
    /**
     * Stays -1 until set elsewhere. Only the value 1 is checked in this file, where it blocks PiP.
     */
    private int currentlivemode = -1;
    /**
     * Order matches iVideoRes: index 0 is 1080P, 1 is 720P, 2 is 480P.
     */
    final String resitems[] = {"1080P", "720P", "480P"};


    public void showPenLayout(int mode) {
        if (mode == 0) {
            // This early return makes hiding a no-op when the panel is already gone. The guard at
            // the other branch does the same for showing.
            if (((LinearLayout) findViewById(R.id.penlayout)).getVisibility() == View.GONE) return;
            // The panel is only set GONE when the slide-out ends, so it stays visible while it
            // animates. The drawboard and its view are dropped immediately.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bot_out);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.GONE);
                }
            });
            ((LinearLayout) findViewById(R.id.penlayout)).startAnimation(animation);

            ((RelativeLayout) findViewById(R.id.drawboard)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.drawboard)).removeView(myDrawView);

        } else {
            if (((LinearLayout) findViewById(R.id.penlayout)).getVisibility() == View.VISIBLE) return;
            ((ImageViewSubClass) findViewById(R.id.pencolor)).setBackgroundColor(((GlobalValue) getApplication()).iPenColor);
            // iPenSize values 0..9 map to icons a01..a10. Any other value leaves the icon as it
            // was.
            switch (((GlobalValue) getApplication()).iPenSize) {
                case 0: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a01); break;
                case 1: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a02); break;
                case 2: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a03); break;
                case 3: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a04); break;
                case 4: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a05); break;
                case 5: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a06); break;
                case 6: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a07); break;
                case 7: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a08); break;
                case 8: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a09); break;
                case 9: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a10); break;
            }

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.VISIBLE);
                }
            });
            ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.penlayout)).startAnimation(animation);

            ((RelativeLayout) findViewById(R.id.drawboard)).setVisibility(View.VISIBLE);
            Rect rect = ((UVCCameraTextureView) findViewById(R.id.camera_view)).GetPreviewViewSize();
            // A fresh board is built every time the pen layout opens. Hiding removes the old
            // board, so earlier strokes do not carry over.
            myDrawView = new NormalDrawBoardView(this, rect.width(), rect.height());
            myDrawView.setOnDrawHandle(new NormalDrawBoardView.ResultCallBack() {
                @Override
                public void callback(Bitmap result) {
                    // The board is sized to the on-screen preview rect. Each result is therefore
                    // rescaled to the 1920x1080 frame size before it reaches the camera handler.
                    // Filtering is off, so pixels are not smoothed.
                    Bitmap resizedbitmap = Bitmap.createScaledBitmap(result, PREVIEW_WIDTH, PREVIEW_HEIGHT, false);
                    mCameraHandler.setPenBitMap(resizedbitmap, 1);
                }
            });
            myDrawView.setPaintColor(((GlobalValue) getApplication()).iPenColor);
            // Stroke width is iPenSize*2+2, so sizes 0..9 give widths 2..20. For example, size 3
            // gives 8. The size dialog handlers use the same formula.
            myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
            ((RelativeLayout) findViewById(R.id.drawboard)).addView(myDrawView);
            // The board is shifted right by the preview's left edge so strokes line up with the
            // video area. It must already be added to drawboard, because setLayout reads its
            // current layout params.
            setLayout(myDrawView, rect.left, 0);
        }
    }

    public static void setLayout(View v, int x, int y){
        // Requires v to have layout params, which in practice means it was already added to a
        // parent. The current width and height are carried over.
        ViewGroup.MarginLayoutParams layoutparam = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
        layoutparam.setMargins(x, y, layoutparam.width + x, layoutparam.height + y);
        // These are rebuilt as RelativeLayout params because the board's parent, drawboard, is a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutparam);
        v.setLayoutParams(params);
    }

    public void onPenColorClicked(View view) {
        SelectPenColorDialog();
    }

    public void onPenSizeClicked(View view) {
        SelectPenSizeDialog();
    }

    public void onPenClearClicked(View view) {
        // myDrawView is only assigned in showPenLayout(1). This handler, the pen-close handler and
        // the size and colour callbacks all rely on that having run.
        myDrawView.clearCanvas();
    }

    public void onPenCloseClicked(View view) {
        myDrawView.clearCanvas();
        showPenLayout(0);
        // Passing null with 0 is the counterpart of the (bitmap, 1) call made from the draw
        // callback.
        mCameraHandler.setPenBitMap(null, 0);
    }

    public void SelectPenSizeDialog() {
        final Dialog d = new Dialog(this, R.style.selectorDialog);
        d.setContentView(R.layout.penselectdialog);

        ImageButton pen1 = (ImageButton) d.findViewById(R.id.pensize1);
        ImageButton pen2 = (ImageButton) d.findViewById(R.id.pensize2);
        ImageButton pen3 = (ImageButton) d.findViewById(R.id.pensize3);
        ImageButton pen4 = (ImageButton) d.findViewById(R.id.pensize4);
        ImageButton pen5 = (ImageButton) d.findViewById(R.id.pensize5);
        ImageButton pen6 = (ImageButton) d.findViewById(R.id.pensize6);
        ImageButton pen7 = (ImageButton) d.findViewById(R.id.pensize7);
        ImageButton pen8 = (ImageButton) d.findViewById(R.id.pensize8);
        ImageButton pen9 = (ImageButton) d.findViewById(R.id.pensize9);
        ImageButton pen10 = (ImageButton) d.findViewById(R.id.pensize10);

        // Each button i sets iPenSize to i-1 and updates the icon and stroke width in step with
        // showPenLayout. It then saves the settings and closes the dialog.
        pen1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 0;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a01);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 1;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a02);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 2;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a03);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 3;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a04);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 4;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a05);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 5;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a06);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 6;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a07);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 7;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a08);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 8;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a09);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 9;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a10);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });

        d.show();
        // The dialog is kept as the currently open one after show(). Its window then gets the
        // selector animation without the dim.
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    public void SelectPenColorDialog() {
        // The palette holds 43 entries: 7 greys, then a hue sweep from red back towards red.
        // Neighbouring channels step by 42 or 43, that is, 255 split into six.
        int color[] = {
                Color.rgb(0, 0, 0),
                Color.rgb(42, 42, 42),
                Color.rgb(85, 85, 85),
                Color.rgb(128, 128, 128),
                Color.rgb(170, 170, 170),
                Color.rgb(213, 213, 213),
                Color.rgb(255, 255, 255),

                Color.rgb(255, 0, 0),
                Color.rgb(255, 0, 42),
                Color.rgb(255, 0, 85),
                Color.rgb(255, 0, 128),
                Color.rgb(255, 0, 170),
                Color.rgb(255, 0, 213),
                Color.rgb(255, 0, 255),
                Color.rgb(213, 0, 255),
                Color.rgb(170, 0, 255),
                Color.rgb(128, 0, 255),
                Color.rgb(85, 0, 255),
                Color.rgb(42, 0, 255),
                Color.rgb(0, 0, 255),
                Color.rgb(0, 42, 255),
                Color.rgb(0, 85, 255),
                Color.rgb(0, 128, 255),
                Color.rgb(0, 170, 255),
                Color.rgb(0, 213, 255),
                Color.rgb(0, 255, 255),
                Color.rgb(0, 255, 213),
                Color.rgb(0, 255, 170),
                Color.rgb(0, 255, 128),
                Color.rgb(0, 255, 85),
                Color.rgb(0, 255, 42),
                Color.rgb(0, 255, 0),

                Color.rgb(42, 255, 0),
                Color.rgb(85, 255, 0),
                Color.rgb(128, 255, 0),
                Color.rgb(170, 255, 0),
                Color.rgb(213, 255, 0),
                Color.rgb(255, 255, 0),
                Color.rgb(255, 213, 0),
                Color.rgb(255, 170, 0),
                Color.rgb(255, 128, 0),
                Color.rgb(255, 85, 0),
                Color.rgb(255, 42, 0),

        };
        new ColorPickerDialog(this, color).setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                ((GlobalValue) getApplication()).iPenColor = newColor;
                ((ImageViewSubClass) findViewById(R.id.pencolor)).setBackgroundColor(newColor);
                myDrawView.setPaintColor(((GlobalValue) getApplication()).iPenColor);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
            }
        })
                .setCheckedColor(((GlobalValue) getApplication()).iPenColor)
                .setTitle(getString(R.string.color))
                .build(9)
                .show();
    }

    public void onAspectClicked(View view) {
        showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
            @Override
            public void callback(int result) {
                ((GlobalValue) getApplication()).iVideoRes = result;
                ((TextView) findViewById(R.id.aspecttext)).setText(resitems[((GlobalValue) getApplication()).iVideoRes] + " ▼");
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                try {
                    mRecording = true;
                    // This blocks the thread running the callback for one second, with mRecording
                    // set to true for that time.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // restart the activity so the new resolution takes effect
                onDestroy();
                // finish() does not stop this method, so the lines below still run on the closing
                // instance before the new one starts.
                finish();
                mRecording = false;
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onMuteWarnClicked(View view) {
        ((GlobalValue) getApplication()).iPopupTips = 1;
        Utils.SaveSettings((GlobalValue) getApplication(), this);
        ((RelativeLayout) findViewById(R.id.previewtip)).setVisibility(View.VISIBLE);
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }

    public void SetMuteImagIcon() {
        // With audio off (0), the mute icon shows and the warning icon is hidden. Any other value
        // shows the unmute icon and the warning.
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_mute);
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_unmute);
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.VISIBLE);
        }
    }

    public void onCameraMuteClicked(View view) {
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((GlobalValue) getApplication()).iAudioWhileRec = 1;
            // The preview tip is shown automatically only the first time audio is enabled. After
            // that iPopupTips stays 1.
            if (((GlobalValue) getApplication()).iPopupTips == 0) {
                ((GlobalValue) getApplication()).iPopupTips = 1;
                Utils.SaveSettings((GlobalValue) getApplication(), this);
                ((RelativeLayout) findViewById(R.id.previewtip)).setVisibility(View.VISIBLE);
            }
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.VISIBLE);

            // Only enabling audio restarts the activity, while disabling takes effect in place.
            // Because finish() returns, the save, icon update and SetAudioPlayBack below run in
            // both cases.
            onDestroy();
            finish();
            mRecording = false;
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            ((GlobalValue) getApplication()).iAudioWhileRec = 0;
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.GONE);
        }
        Utils.SaveSettings((GlobalValue) getApplication(), this);
        SetMuteImagIcon();
        UVCCameraHandler.SetAudioPlayBack(((GlobalValue) getApplication()).iAudioWhileRec);
    }

    // Removes the background dim and applies the selector dialog animation
    public void AnimateDialog(Dialog obClass) {
        Window dWindow = obClass.getWindow();
        dWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dWindow.setWindowAnimations(R.style.selectorDialog);
    }

    private Camera mCamera;
    private CameraPreview mPreview;
    private Camera.CameraInfo mCameraInfo;

    public Camera getCameraInstance(int cameraFace) {
        Camera c = null;
        try {
            c = Camera.open(cameraFace); // attempt to get a Camera instance
            // mCameraInfo is only replaced when open() succeeds. On failure the previous info
            // stays and null is returned.
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraFace, mCameraInfo);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    public void ReadyPip() {
        // An already-open camera is reused. A missing camera shows an alert and leaves the preview
        // untouched.
        if (mCamera == null) mCamera = getCameraInstance(((GlobalValue) getApplication()).iCameraFace);
        if (mCamera == null) {
            showAlert1(getString(R.string.cannot_found_camera), getString(R.string.OK));
            return;
        }

        // The preview view is created and attached at most once per camera. destoryPip nulls it so
        // the next call rebuilds it.
        if(mPreview==null) {
            mPreview = new CameraPreview(this, mCamera, mCameraInfo, this);
            ((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);
        }
    }

    public void destoryPip() {
        try {
            // The preview view is detached before the camera it was built with is released. Any
            // exception is swallowed, so the fields may stay set if a step throws.
            if (mPreview != null) {
                ((FrameLayout) findViewById(R.id.camera_preview)).removeView(mPreview);
                mPreview = null;
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {

        }
    }

    public void StartPip() {
        // StartPip only acts when iCameraSwitch is 1 and StopPip only when it is 0. Callers must
        // update the flag before calling either one.
        if (mCamera != null && ((GlobalValue) getApplication()).iCameraSwitch == 1) {
            mCamera.startPreview();
            if (mCameraHandler != null)
                mCameraHandler.setPipSwitch(1);
            ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip1);
        }
    }

    public void StopPip() {
        try {
            if (mCamera != null && ((GlobalValue) getApplication()).iCameraSwitch == 0) {
                mCamera.stopPreview();
                // mCameraHandler is not null-checked here. A null handler ends up in the empty
                // catch, and the button icon is then left unchanged.
                mCameraHandler.setPipSwitch(0);
                ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip);
            }
        } catch (Exception e) {

        }
    }

    public UVCCameraHandler getCameraHandler() {
        return mCameraHandler;
    }

    public void onCameraPipClicked(View view) {
        // Turning PiP off clears the flag, stops the preview and releases the camera. Turning it
        // on never sets the flag here.
        if (((GlobalValue) getApplication()).iCameraSwitch == 1) {
            ((GlobalValue) getApplication()).iCameraSwitch = 0;
            StopPip();
            destoryPip();
        } else {
            // PiP cannot be started while currentlivemode is 1.
            if (currentlivemode == 1) {
                showAlert1(getString(R.string.pip_not_facebook), getString(R.string.OK));
                return;
            }
            if (checkPermissionCamera()) {
                PIPOptionDialog();
            }
        }
        // Settings are saved on every path that does not return early, including when the camera
        // permission check fails.
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }

    private int isInThePreviewSizeList(List<Camera.Size> PreviewSizeList) {
        for (int i = 0; i < PreviewSizeList.size(); i++) {
            Camera.Size size = PreviewSizeList.get(i);
            // Returns the index of the exact match for the stored camera width and height, or -1
            // when there is none or the list is empty.
            if (size.width == ((GlobalValue) getApplication()).iCameraWidth && size.height == ((GlobalValue) getApplication()).iCameraHeight) return i;
        }

        return -1;
    }

    // Picks the size closest to 640x480
    private int GetPropriateSizeMinimun(List<Camera.Size> PreviewSizeList) {
        int margin = 10000000;
        // An empty list returns -1. If no size scores under 10,000,000, the last index is kept.
        // The strict < keeps the earlier index on ties.
        int index = PreviewSizeList.size()-1;
        for (int i = 0; i < PreviewSizeList.size(); i++) {
            Camera.Size size = PreviewSizeList.get(i);
            // The score multiplies the width and height gaps, so any size whose width is exactly
            // 640 or height exactly 480 scores 0 and wins. For example, 640x360 scores 0 and beats
            // 800x600, which scores 160*120 = 19200.
            if (Math.abs(size.width-640)*Math.abs(size.height-480)<margin) {
                margin = Math.abs(size.width-640)*Math.abs(size.height-480);
                index = i;
            }
        }

        return index;
    }
}
