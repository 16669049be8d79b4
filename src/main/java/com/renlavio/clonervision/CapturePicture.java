/*
 * Shows the saved snapshot format and lets the user change it from a popup list. iSnapShotFormat
 * is an index into pictureformat, 0 for JPEG and 1 for PNG, so a stored value outside 0–1 makes
 * the array lookup throw.
 */
package com.renlavio.clonervision;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CapturePicture extends BaseActivity {
	final String[] pictureformat = { "JPEG", "PNG" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_picture);
		((TextView) findViewById(R.id.format)).setText(pictureformat[((GlobalValue) this
				.getApplication()).iSnapShotFormat]);
	}

	public void OnChangeFormatClicked(View v) {
		// The chosen index is stored, shown and saved at once.
		showPopupMenu(pictureformat, new ResultCallBack3() {
			@Override
			public void callback(int result) {
				((GlobalValue) CapturePicture.this.getApplication()).iSnapShotFormat = result;
				((TextView) findViewById(R.id.format))
						.setText(pictureformat[((GlobalValue) CapturePicture.this
								.getApplication()).iSnapShotFormat]);
				Utils.SaveSettings(((GlobalValue) getApplication()),
						CapturePicture.this);
			}
		});
	}
}
