/*
 * Activity that only inflates the activity_video_style layout and has no logic of its own.
 */
package com.renlavio.clonervision;

import android.os.Bundle;

public class VideoStyle extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_style);
    }
}
