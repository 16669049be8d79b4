package com.renlavio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView the camera thread draws the preview into. It keeps its measured size at the
 * preview's aspect ratio.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private double mRequestedAspect = -1.0;

    public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAspectRatio(final double aspectRatio) {
        mRequestedAspect = aspectRatio;
        requestLayout();
    }

    /**
     * Takes the largest size of the requested aspect ratio that fits the size offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height == 0 || width < height * mRequestedAspect) {
                height = (int) (width / mRequestedAspect);
            } else {
                width = (int) (height * mRequestedAspect);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The camera thread draws straight into the surface, so the view has nothing to start or stop.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * A TextureView gets its SurfaceTexture from its first hardware draw; until then (and always on a
     * host that never draws in hardware) the view is given one here, so the preview can start.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        if (super.getSurfaceTexture() == null) {
            setSurfaceTexture(new SurfaceTexture(false));
        }
        return super.getSurfaceTexture();
    }

    /**
     * The rectangle the preview takes, in the coordinates of this view's parent: the largest one of
     * the preview's aspect ratio that fits the view, centred in it.
     */
    public Rect GetPreviewViewSize() {
        int width = getWidth();
        int height = getHeight();
        if (mRequestedAspect > 0) {
            if (width > height * mRequestedAspect) {
                width = (int) (height * mRequestedAspect);
            } else {
                height = (int) (width / mRequestedAspect);
            }
        }
        final int left = getLeft() + (getWidth() - width) / 2;
        final int top = getTop() + (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
