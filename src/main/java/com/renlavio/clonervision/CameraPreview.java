package com.renlavio.clonervision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlavio.tools.BuffSizeCalculator;
import com.renlavio.usbcameracommon.UVCCameraHandler;

import java.io.IOException;

/**
 * Shows the phone camera chosen for picture-in-picture, at the size of the settings, and hands
 * each of its frames (NV21) to the USB camera handler, which lays it over the USB camera's
 * picture. MainActivity starts and stops the camera's preview (StartPip, StopPip).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";

    private final Camera mCamera;
    private final Camera.CameraInfo mCameraInfo;
    private final MainActivity mActivity;
    private final int mWidth;
    private final int mHeight;

    public CameraPreview(Context context, Camera camera, Camera.CameraInfo cameraInfo, MainActivity activity) {
        super(context);
        mCamera = camera;
        mCameraInfo = cameraInfo;
        mActivity = activity;
        mWidth = ((GlobalValue) activity.getApplication()).iCameraWidth;
        mHeight = ((GlobalValue) activity.getApplication()).iCameraHeight;

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mWidth, mHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        mCamera.addCallbackBuffer(new byte[BuffSizeCalculator.calculator(mWidth, mHeight, ImageFormat.NV21)]);
        mCamera.setPreviewCallbackWithBuffer(this);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        UVCCameraHandler handler = mActivity.getCameraHandler();
        if (handler != null) {
            handler.setCameraData(data, mWidth, mHeight, ((GlobalValue) mActivity.getApplication()).iCameraFace,
                    mCameraInfo.orientation, 0, 1, ImageFormat.NV21);
        }
        // The buffer goes back to the camera for the next frame
        camera.addCallbackBuffer(data);
    }
}
