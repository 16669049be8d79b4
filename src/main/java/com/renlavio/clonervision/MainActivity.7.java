package com.renlavio.clonervision;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;

import java.io.File;

public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

	/**
	 * Every settings handler below calls this without a null check, so it must be assigned before
	 * either dialog is shown.
	 */
	private UVCCameraHandler mCameraHandler;
	/**
	 * Passed to every setWaterMark call and empty until assigned.
	 */
	private String province = "";
	private String city = "";
	Dialog waterMarkDialog = null;
	/**
	 * Holds the most recently shown dialog, either a settings dialog or a picker opened from one.
	 */
	Dialog CurOpeningDialog = null;

	/**
	 * Builds and shows the watermark settings dialog. Every control follows the same order: write
	 * the new value into GlobalValue, save the settings, then pass the full set of watermark
	 * fields to the camera handler.
	 */
	public void WaterMarkSettingsDialog() {
		final String[] positionlist = {getString(R.string.top_left), getString(R.string.top_right), getString(R.string.bottom_left), getString(R.string.bottom_right)};
		// 43 entries: seven greys, then a hue sweep. Both step by about 255/6 = 42.5, rounded to
		// 42, 85, 128, 170 and 213.
		final int[] colors = {Color.rgb(0, 0, 0), Color.rgb(42, 42, 42), Color.rgb(85, 85, 85), Color.rgb(128, 128, 128),
				Color.rgb(170, 170, 170), Color.rgb(213, 213, 213), Color.rgb(255, 255, 255), Color.rgb(255, 0, 0),
				Color.rgb(255, 0, 42), Color.rgb(255, 0, 85), Color.rgb(255, 0, 128), Color.rgb(255, 0, 170),
				Color.rgb(255, 0, 213), Color.rgb(255, 0, 255), Color.rgb(213, 0, 255), Color.rgb(170, 0, 255),
				Color.rgb(128, 0, 255), Color.rgb(85, 0, 255), Color.rgb(42, 0, 255), Color.rgb(0, 0, 255),
				Color.rgb(0, 42, 255), Color.rgb(0, 85, 255), Color.rgb(0, 128, 255), Color.rgb(0, 170, 255),
				Color.rgb(0, 213, 255), Color.rgb(0, 255, 255), Color.rgb(0, 255, 213), Color.rgb(0, 255, 170),
				Color.rgb(0, 255, 128), Color.rgb(0, 255, 85), Color.rgb(0, 255, 42), Color.rgb(0, 255, 0),
				Color.rgb(42, 255, 0), Color.rgb(85, 255, 0), Color.rgb(128, 255, 0), Color.rgb(170, 255, 0),
				Color.rgb(213, 255, 0), Color.rgb(255, 255, 0), Color.rgb(255, 213, 0), Color.rgb(255, 170, 0),
				Color.rgb(255, 128, 0), Color.rgb(255, 85, 0), Color.rgb(255, 42, 0)};
		// These are percentages. iWaterMarkAlpha stores the parsed number, not the picker index.
		// For example, picker index 4 gives "50", which gives an alpha of 50.
		final String[] opacitylist = {"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};

		final Dialog d = new Dialog(MainActivity.this,R.style.selectorDialog);
		waterMarkDialog = d;
		d.setContentView(R.layout.watermarksettingsdialog);
		final TextView position = (TextView) d.findViewById(R.id.position);
		final TextView transparency = (TextView) d.findViewById(R.id.transparency);
		final EditText watertext = (EditText) d.findViewById(R.id.watertext);
		ClickableImageView view = (ClickableImageView) d.findViewById(R.id.watermarkimage);
		final  View color = d.findViewById(R.id.color);
		TextView done = (TextView) d.findViewById(R.id.watermarkok);
		final LinearLayout layout = (LinearLayout) d.findViewById(R.id.imageLayout);
		final LinearLayout layout1 = (LinearLayout) d.findViewById(R.id.colorLayout);
		final LinearLayout layout2 = (LinearLayout) d.findViewById(R.id.textLayout);
		transparency.setText(((GlobalValue) getApplication()).iWaterMarkAlpha + "% \u25BC");
		// iWaterMarkPosition indexes positionlist directly, so it must stay within 0..3. The order
		// of positionlist is the order of the stored index.
		position.setText(positionlist[((GlobalValue) getApplication()).iWaterMarkPosition] + " \u25BC");
		color.setBackgroundColor(((GlobalValue) getApplication()).iWaterMarkColor);
		// The saved image is shown only if the file still exists. Otherwise the view keeps its
		// layout image.
		File imagefile = new File(((GlobalValue) getApplication()).iWaterMarkImage);
		if(imagefile.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(imagefile.getAbsolutePath()));
		}
		// Only an editor action saves the text, so typing without pressing the action key changes
		// nothing. Returning false leaves the default action handling in place.
		watertext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				((GlobalValue) getApplication()).iWaterMarkText = watertext.getText().toString();
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				// Every setting is sent, not only the changed one, so the handler always receives
				// the current state from GlobalValue.
				mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
				return false;
			}
		});
		// Setting the text here does not fire the editor action, so opening the dialog never
		// triggers a save.
		watertext.setText(((GlobalValue) getApplication()).iWaterMarkText);

		// Hide the settings rows that do not apply to the current watermark type
		switch (((GlobalValue) getApplication()).iWaterMarkIndex) {
			// Any index outside 0..3 leaves all three rows visible.
			case 0:
				layout.setVisibility(View.GONE);
				break;
			case 1:
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				break;
			case 2:
				layout.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				break;
			case 3:
				layout.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				break;
		}
		position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback's result indexes positionlist, so it must be 0..3.
				showPopupMenu(positionlist, new ResultCallBack3() {
					@Override
					public void callback(int result) {
						((GlobalValue) getApplication()).iWaterMarkPosition = result;
						position.setText(positionlist[((GlobalValue) getApplication()).iWaterMarkPosition]);
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
					}
				});
			}
		});
		transparency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog selector = new Dialog(MainActivity.this, R.style.selectorDialog);
				selector.setContentView(R.layout.numberpickerdialog);
				Button ok = (Button) selector.findViewById(R.id.button1);
				Button cancel = (Button) selector.findViewById(R.id.button2);
				selector.setTitle(R.string.transparency);
				TextView title = (TextView) selector.findViewById(R.id.title);
				title.setText(R.string.transparency);
				TextView unit = (TextView) selector.findViewById(R.id.unit);
				unit.setText("%");
				final NumberPicker np = (NumberPicker) selector.findViewById(R.id.numberPicker1);
				// NumberPicker needs at least max - min + 1 displayed values, so the maximum must
				// stay at opacitylist.length - 1 (9 here).
				np.setMaxValue(opacitylist.length - 1);
				np.setMinValue(0);
				np.setDisplayedValues(opacitylist);
				np.setWrapSelectorWheel(false);
				// Selects the entry equal to the stored alpha. If no entry matches, the picker
				// stays at its initial value.
				for (int i = 0; i < opacitylist.length; i++) {
					if (Integer.parseInt(opacitylist[i]) == ((GlobalValue) getApplication()).iWaterMarkAlpha) {
						np.setValue(i);
					}
				}
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkAlpha = Integer.parseInt(opacitylist[np.getValue()]);
						transparency.setText(((GlobalValue) getApplication()).iWaterMarkAlpha + "%");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
						selector.dismiss();
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selector.dismiss();
					}
				});
				selector.show();
				// From here CurOpeningDialog points to the nested picker, while the watermark
				// dialog is still held in waterMarkDialog.
				CurOpeningDialog = selector;
				AnimateDialog(CurOpeningDialog);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The picked image comes back through onActivityResult with request code 102. This
				// dialog does not change iWaterMarkImage itself.
				startActivityForResult(intent, 102);
			}
		});
		color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPickerDialog(MainActivity.this, colors).setOnColorChangedListener(
						new OnColorChangedListener() {
							@Override
							public void onColorChanged(int result) {
								((GlobalValue) getApplication()).iWaterMarkColor = result;
								color.setBackgroundColor(((GlobalValue) getApplication()).iWaterMarkColor);
								Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
								mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
							}
						}
				).setCheckedColor(((GlobalValue) getApplication()).iWaterMarkColor)
						.setTitle(getString(R.string.color))
						.build(9)
						.show();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
		CurOpeningDialog = d;
		AnimateDialog(CurOpeningDialog);
	}

	/**
	 * Shows ten effect buttons mapped to effect indices 0..9. The current effect gets its
	 * highlighted "a" drawable. A tap stores the index, saves it, applies it to the camera and
	 * closes the dialog.
	 */
	public void OnVideoEffectDialog() {
		final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);
		d.setContentView(R.layout.effectdialog);
		ImageButton img1 = (ImageButton) d.findViewById(R.id.grey);
		ImageButton img2 = (ImageButton) d.findViewById(R.id.verticalflip);
		ImageButton img3 = (ImageButton) d.findViewById(R.id.horizontalflip);
		ImageButton img4 = (ImageButton) d.findViewById(R.id.nostalgic);
		ImageButton img5 = (ImageButton) d.findViewById(R.id.shade);
		ImageButton img6 = (ImageButton) d.findViewById(R.id.freezing);
		ImageButton img7 = (ImageButton) d.findViewById(R.id.negative);
		ImageButton img8 = (ImageButton) d.findViewById(R.id.eclosion);
		ImageButton img9 = (ImageButton) d.findViewById(R.id.diffuse);
		// The "none" button is index 9 and uses effect0a.
		ImageButton img10 = (ImageButton) d.findViewById(R.id.none);
		// An index outside 0..9 highlights no button.
		switch(((GlobalValue) getApplication()).iEffectIndex){
			case 0:
				img1.setImageResource(R.drawable.effect1a);
				break;
			case 1:
				img2.setImageResource(R.drawable.effect2a);
				break;
			case 2:
				img3.setImageResource(R.drawable.effect3a);
				break;
			case 3:
				img4.setImageResource(R.drawable.effect4a);
				break;
			case 4:
				img5.setImageResource(R.drawable.effect5a);
				break;
			case 5:
				img6.setImageResource(R.drawable.effect6a);
				break;
			case 6:
				img7.setImageResource(R.drawable.effect7a);
				break;
			case 7:
				img8.setImageResource(R.drawable.effect8a);
				break;
			case 8:
				img9.setImageResource(R.drawable.effect9a);
				break;
			case 9:
				img10.setImageResource(R.drawable.effect0a);
				break;
		}
		img1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 0;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 1;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 2;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 3;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 4;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 5;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 6;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 7;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 8;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		img10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue) getApplication()).iEffectIndex = 9;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		d.show();
		CurOpeningDialog = d;
		AnimateDialog(CurOpeningDialog);
	}
}
