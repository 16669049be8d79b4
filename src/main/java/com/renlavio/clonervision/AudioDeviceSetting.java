/*
 * Lets the user pick the audio channel count, the audio source and whether audio plays while
 * recording. Each choice is stored in fields on the GlobalValue application object and saved right
 * away with Utils.SaveSettings. onCreate first reflects the stored values in the controls, then
 * the click handlers write them back.
 */
package com.renlavio.clonervision;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class AudioDeviceSetting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_device_setting);
		// Channel 1 checks mono and 2 checks stereo. Any other value leaves both unchecked.
		if(((GlobalValue)this.getApplication()).iAudioChannel == 1) {
			((RadioButton) findViewById(R.id.mono)).setChecked(true);
		} else if(((GlobalValue)this.getApplication()).iAudioChannel == 2) {
			((RadioButton) findViewById(R.id.stereo)).setChecked(true);
		}
		
		CheckBox cb = ((CheckBox)findViewById(R.id.checkBox));
		// iAudioWhileRec holds 1 for on and 0 for off. The listener writes it back in the same
		// form.
		cb.setChecked(((GlobalValue)this.getApplication()).iAudioWhileRec == 1);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				((GlobalValue)AudioDeviceSetting.this.getApplication()).iAudioWhileRec = isChecked?1:0;
				Utils.SaveSettings(((GlobalValue)getApplication()), AudioDeviceSetting.this);
			}
		});
		
		// Source 0 selects USB and 1 selects the microphone. Other values leave both unchecked.
		if(((GlobalValue)this.getApplication()).iAudioSource == 0) {
			((RadioButton) findViewById(R.id.usb)).setChecked(true);
		} else if(((GlobalValue)this.getApplication()).iAudioSource == 1) {
			((RadioButton) findViewById(R.id.mic)).setChecked(true);
		}
	}
	/**
	 * The view must be a RadioButton or the cast throws. The field changes only when the button is
	 * checked, but settings are saved either way.
	 */
	public void onChannelRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.mono:
	            if (checked) 
	            	((GlobalValue)this.getApplication()).iAudioChannel = 1;
	            Utils.SaveSettings(((GlobalValue)this.getApplication()), this);
	            break;
	        case R.id.stereo:
	            if (checked)
	            	((GlobalValue)this.getApplication()).iAudioChannel = 2;
	            Utils.SaveSettings(((GlobalValue)this.getApplication()), this);
	            break;
	    }
	}
	/**
	 * Same pattern for the audio source: mic stores 1, usb stores 0.
	 */
	public void onChannelRadioButtonClicked1(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.mic:
	            if (checked) 
	            	((GlobalValue)this.getApplication()).iAudioSource = 1;
	            Utils.SaveSettings(((GlobalValue)this.getApplication()), this);
	            break;
	        case R.id.usb:
	            if (checked)
	            	((GlobalValue)this.getApplication()).iAudioSource = 0;
	            Utils.SaveSettings(((GlobalValue)this.getApplication()), this);
	            break;
	    }
	}
}
