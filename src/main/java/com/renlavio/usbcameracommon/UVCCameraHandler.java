/*
 * Gives UVC camera control to callers through a handler that belongs to a background CameraThread.
 * createHandler builds that thread, starts it and returns the handler it exposes. Each instance
 * override only delegates to AbstractUVCCameraHandler. The static helpers reach the camera through
 * the single shared thread field. Because of that, they act on whichever thread createHandler
 * built most recently, and they need createHandler to have been called first.
 */
package com.renlavio.usbcameracommon;

import android.app.Activity;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.widget.CameraViewInterface;
import com.serenegiant.usb.Size;

import java.util.List;

/**
 * 封装后的方法接口，实际由AbstractUVCCameraHandler实现
 * Handler of UVC Camera
 */
public class UVCCameraHandler extends AbstractUVCCameraHandler {

    /**
     * Shared by all handlers. Each createHandler call replaces it, so every static method below
     * works on the latest camera thread only.
     */
    static CameraThread thread;

    /**
     * The shorter overloads fill in videoSource 1, previewMode 1 and maxFps 1.0f before reaching the
     * full overload.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int width, final int height, final int captureWidth, final int captureHeight, int audioChannel) {
        return createHandler(parent, cameraView, 1, width, height, 1, 1.0f, captureWidth, captureHeight, audioChannel);
    }

    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int videoSource, final int width, final int height, final int captureWidth, final int captureHeight, int audioChannel) {
        return createHandler(parent, cameraView, videoSource, width, height, 1, 1.0f, captureWidth, captureHeight, audioChannel);
    }

    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int videoSource, final int width, final int height, final int previewMode, final int captureWidth, final int captureHeight, int audioChannel) {
        return createHandler(parent, cameraView, videoSource, width, height, previewMode, 1.0f, captureWidth, captureHeight, audioChannel);
    }

    /**
     * This overload takes the same number of parameters as the videoSource overload above. A call
     * with an int in the fifth position picks that one, because int is the more specific match.
     * Only a float argument, such as 30f, reaches this one.
     */
    public static final UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                       final int width, final int height, final float maxFps, final int captureWidth, final int captureHeight, int audioChannel) {
        return createHandler(parent, cameraView, 1, width, height, 1, maxFps, captureWidth, captureHeight, audioChannel);
    }

    public static final UVCCameraHandler createHandler(final Activity parentActivity, final CameraViewInterface cameraView,
                                                       final int videoSource, final int width, final int height, final int previewMode, final float maxFps,
                                                       final int captureWidth, final int captureHeight, int audioChannel) {
        // UVCCameraHandler.class is passed in so that the thread can build the handler type that
        // is cast back to at the return.
        thread = new CameraThread(UVCCameraHandler.class, parentActivity, cameraView, videoSource, width, height, previewMode, maxFps, captureWidth, captureHeight, audioChannel);
        thread.start();
        // The handler is read only after start, so it belongs to the running thread.
        return (UVCCameraHandler)thread.getHandler();
    }



    /**
     * Binds the handler to the thread that owns it. Callers get instances from createHandler
     * instead of constructing them.
     */
    protected UVCCameraHandler(final CameraThread thread) {
        super(thread);
    }



    /**
     * This override and those below add no behaviour of their own. They pass their arguments
     * unchanged to AbstractUVCCameraHandler.
     */
    @Override
    public void startPreview(Object surface) {
        super.startPreview(surface);
    }


    @Override
    public void startGif(int width, int height, String path) {
        super.startGif(width, height, path);
    }
    @Override
    public void stopGif() {
        super.stopGif();
    }

    @Override
    public void captureStill(int format) {
        super.captureStill(format);
    }

    @Override
    public void captureStill(int format, String path) {
        super.captureStill(format,path);
    }

    /**
     * Forwards to the latest thread with no null check. It therefore needs a prior createHandler
     * call, as do SetAudioPlayBack, getOchCount and both getSupportedSizeList overloads.
     */
    public static void SetCaptureParam(int previewWidth, int previewHeight, int videoBitrate, int captureWidth, int captureHeight, int audioChannel, int audioWhileRec, int previewMode, int audioSource, MediaAudioEncoder.ResultCallBack callback, int liveSaveOption) {
        thread.SetCaptureParam( previewWidth,previewHeight,videoBitrate, captureWidth, captureHeight, audioChannel, audioWhileRec, previewMode, audioSource,callback, liveSaveOption);
    }

    public static void SetAudioPlayBack(int audioPlayBack){
        thread.SetAudioPlayBack(audioPlayBack);
    }

    @Override
    public void setWaterMark(String province, String city, int index, int alpha, int position, int color, String text, String imagePath) {
        super.setWaterMark(province, city, index, alpha, position, color, text, imagePath);
    }


    @Override
    public void setPenBitMap(Object penBitMap, int penBmpType) {
        super.setPenBitMap(penBitMap, penBmpType);
    }

    @Override
    public void setCameraData(byte[] videoData, int width, int height, int index, int orientation, int channel, int bandwidthFactor, int dataType) {
        super.setCameraData(videoData,width,height,index,orientation,channel,bandwidthFactor,dataType);
    }

    @Override
    public void setPipSwitch(int pipSwitch) {
        super.setPipSwitch(pipSwitch);
    }


    @Override
    public void setVideoEffect(int effect) {
        super.setVideoEffect(effect);
    }

    @Override
    public void StartLive(String url, String stream, RESConnectionListener listener) {
        super.StartLive(url, stream, listener);
    }

    @Override
    public void StopLive() {
        super.StopLive();
    }

    public static int getOchCount() {
       return  thread.getOchCount();
    }

    /**
     * Unlike the setters above, these processor calls do nothing when no thread has been created
     * yet.
     */
    public static void initProccesor(){
        if(thread!=null) {
            thread.initProccesor();
        }
    }

    public static void releaseProcessor(){
        if(thread!=null) {
            thread.releaseProcessor();
        }
    }

    public static void processData(byte[] data){
        if(thread!=null) {
            thread.processData(data);
        }
    }

    public static void processData(short[] data){
        if(thread!=null) {
            thread.processData(data);
        }
    }

    public static List<Size> getSupportedSizeList(){
        return thread.getSupportedSizeList();
    }

    /**
     * frameFormat picks the format whose size list is returned. The overload with no arguments
     * leaves that choice to the thread.
     */
    public static List<Size> getSupportedSizeList(int frameFormat){
        return thread.getSupportedSizeList(frameFormat);
    }

    /**
     * Returns false instead of throwing when no thread exists yet.
     */
    public static boolean isCameraOpened(){
        boolean rc = false;

        if(thread != null) {
            rc = thread.isCameraOpened();
        }

        return rc;
    }
}
