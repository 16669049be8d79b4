package com.renlavio.clonervision;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Pen colour swatch of the drawing bar; the current colour is set as its background.
 */
public class ImageViewSubClass extends ImageView {

    public ImageViewSubClass(Context context) {
        super(context);
    }

    public ImageViewSubClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
