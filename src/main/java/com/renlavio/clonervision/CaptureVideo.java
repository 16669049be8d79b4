/*
 * Shows and edits three video capture settings kept as fields on the application object cast to
 * GlobalValue: a resolution index into resitems, a bitrate number, and a duration in minutes where
 * 0 means no limit. onCreate fills the three labels from those fields. Each click handler lets the
 * user choose a value, writes it back to the shared field, refreshes the matching label and
 * persists everything through Utils.SaveSettings. Bitrate and duration share one dialog layout
 * whose NumberPicker works in array indices, which are converted to and from the stored numbers.
 */
package com.renlavio.clonervision;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class CaptureVideo extends BaseActivity {
	/**
	 * The stored iVideoRes is a position in this array, so reordering entries changes what every
	 * saved index means.
	 */
	final String [] resitems = new String [] {"1920X1080", "1280X720", "720X480"};
	/**
	 * Entry 0 is not a number and stands for a stored duration of 0; every other entry is parsed
	 * with Integer.parseInt, so the loops below start at 1 to avoid a NumberFormatException.
	 */
	final String [] durationlist = new String [] {"Infinity", "3", "5", "8","9", "10", "15", "20", "25", "30", "40", "50", "60", "90", "120", "150", "180", "210", "240", "270"};
	/**
	 * Every entry must parse as an int, because the picker index is turned into the stored bitrate
	 * by parsing the entry at that index.
	 */
	final String [] bitratelist = new String [] {"100", "200", "300", "400", "500", "700", "1000", "1500", "2000", "2500","3000", "4000", "5000", "6000", "7000", "8000", "9000", "10000"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_video);
		
		TextView tv = (TextView) findViewById(R.id.resolution);
		// iVideoRes is used directly as an index, so a stored value outside 0 to 2 throws here.
		tv.setText(resitems[((GlobalValue)getApplication()).iVideoRes]);
		
		TextView tv1 = (TextView) findViewById(R.id.bitrate);
		tv1.setText(((GlobalValue)getApplication()).iVideoBitrate+"KBps");
		
		// Durations of 1 or more are shown in minutes, while 0 (or anything below 1) shows the
		// Infinity text.
		if(((GlobalValue)getApplication()).iVideoDuration >= 1)
		{
			TextView tv2 = (TextView) findViewById(R.id.duration);
			tv2.setText(((GlobalValue)getApplication()).iVideoDuration+"Min");
		}
		else
		{
			TextView tv3 = (TextView) findViewById(R.id.duration);
			tv3.setText(R.string.Infinity);
		}
	}
	
	public void OnChangeResClicked(View v){
		// The int handed to the callback becomes the resolution index and is used to index
		// resitems, so it must lie within 0 to 2.
		showPopupMenu(resitems, new ResultCallBack3() {
			@Override 
			public void callback(int result) {
				((GlobalValue)getApplication()).iVideoRes = result;
				TextView tv = (TextView) findViewById(R.id.resolution);
				tv.setText(resitems[((GlobalValue)getApplication()).iVideoRes]);
				// Saving happens after the field is updated, so the new index is what gets
				// persisted.
				Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);
			}
        });
	}
	
	
	public void OnChangeBitrateClicked(View v){
		final Dialog d = new Dialog(CaptureVideo.this);
		d.setContentView(R.layout.numberpickerdialog);
		
		Button btnSet = (Button) d.findViewById(R.id.button1);
		Button btnCancel = (Button) d.findViewById(R.id.button2);
		
		d.setTitle(R.string.bitrate);
		TextView tv = (TextView) d.findViewById(R.id.title);
		tv.setText(R.string.bitrate);
		TextView tv1 = (TextView) d.findViewById(R.id.unit);
		tv1.setText("KBps");
		
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		// Picker values run from 0 to length minus 1 with the strings displayed, so getValue
		// returns an index, not a bitrate.
		np.setMaxValue(bitratelist.length - 1);
		np.setMinValue(0);
		np.setDisplayedValues(bitratelist);
		np.setWrapSelectorWheel(false);
		
		// Selects the row whose parsed value equals the current bitrate, e.g. 1500 matches index
		// 7; if nothing matches, the picker keeps its initial value.
		for(int i = 0; i < bitratelist.length; i ++)
		{
			if(Integer.parseInt(bitratelist[i]) == ((GlobalValue)getApplication()).iVideoBitrate)
			{
				np.setValue(i);
			}
		}
	
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue)getApplication()).iVideoBitrate = Integer.parseInt(bitratelist[np.getValue()]);
				TextView tv = (TextView) findViewById(R.id.bitrate);
				tv.setText(((GlobalValue)getApplication()).iVideoBitrate+"KBps");
				Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);
				d.dismiss();
			}
		});
		// Cancel only closes the dialog, leaving the field and label untouched.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();	
	}
	
	public void OnChangeDurationClicked(View v){
		final Dialog d = new Dialog(CaptureVideo.this);
		d.setContentView(R.layout.numberpickerdialog);
		
		Button btnSet = (Button) d.findViewById(R.id.button1);
		Button btnCancel = (Button) d.findViewById(R.id.button2);
		
		d.setTitle(R.string.duration);
		TextView tv = (TextView) d.findViewById(R.id.title);
		tv.setText(R.string.duration);
		TextView tv1 = (TextView) d.findViewById(R.id.unit);
		tv1.setText("Min");
		
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		np.setMaxValue(durationlist.length - 1);
		np.setMinValue(0);
		np.setDisplayedValues(durationlist);
		np.setWrapSelectorWheel(false);
		
		// A stored 0 selects the Infinity row, which the loop below cannot reach because it starts
		// at 1.
		if(((GlobalValue)getApplication()).iVideoDuration == 0)
		{
			np.setValue(0);
		}
		
		// Example: a stored 15 matches index 6 and selects that row.
		for(int i = 1; i < durationlist.length; i ++)
		{
			if(Integer.parseInt(durationlist[i]) == ((GlobalValue)getApplication()).iVideoDuration)
			{
				np.setValue(i);
			}
		}
	
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row 0 stores 0, the same value onCreate and the dialog treat as Infinity.
				if(np.getValue() == 0)
				{
					((GlobalValue)getApplication()).iVideoDuration = 0;
					TextView tv2 = (TextView) findViewById(R.id.duration);
					tv2.setText(R.string.Infinity);
				}
				else
				{
					((GlobalValue)getApplication()).iVideoDuration = Integer.parseInt(durationlist[np.getValue()]);
					TextView tv = (TextView) findViewById(R.id.duration);
					tv.setText(((GlobalValue)getApplication()).iVideoDuration+"Min");
				}
				
				Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);
				d.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
		
	}
}
