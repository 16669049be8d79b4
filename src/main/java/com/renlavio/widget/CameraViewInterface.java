package com.renlavio.widget;

import android.graphics.SurfaceTexture;

/**
 * A view showing the camera preview at the preview's aspect ratio.
 */
public interface CameraViewInterface {
    void setAspectRatio(double aspectRatio);

    void onResume();

    void onPause();

    SurfaceTexture getSurfaceTexture();
}
