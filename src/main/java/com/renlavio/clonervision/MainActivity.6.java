package com.renlavio.clonervision;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;

/**
 * Main camera screen. It opens dialogs for live-stream options, a custom RTMP target, brightness,
 * contrast and saturation, and watermarks. Settings are kept on the GlobalValue application object
 * and written out with Utils.SaveSettings.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
	Dialog liveCustomDialog;
	private UVCCameraHandler mCameraHandler;
	final String[] resitems = {"1080P", "720P", "480P"};
	public String rtmpurl = "";
	public String rtmpplaypath = "";
	Dialog CurOpeningDialog = null;
	/**
	 * Shows the live options dialog for the given url and play path. Resolution and bitrate
	 * changes are saved as soon as they are picked, and streaming starts only from the start
	 * button.
	 */
	public void BeforeLiveDialog(final String url,final String play_path){
		final String[] bitratelist = {"100","200","300","400","500","700","1000","1500","2000","2500","3000","4000","5000","6000","7000","8000","9000","10000"};
		final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		dialog.setContentView(R.layout.liveoptiondialog);
		TextView TV_EnterLive=(TextView) dialog.findViewById(R.id.startlive);
		final TextView TV_LiveResolution = (TextView) dialog.findViewById(R.id.liveres);
		final TextView TV_LiveBitrate = (TextView) dialog.findViewById(R.id.livebitrate);
		final TextView TV_ShareLive=(TextView) dialog.findViewById(R.id.liveshare);

		// iLiveRes indexes resitems, so it must stay within 0..2. The popup callback stores the
		// chosen index, not the text.
		TV_LiveResolution.setText(resitems[((GlobalValue)MainActivity.this.getApplication()).iLiveRes]+" \u25BC");
		TV_LiveBitrate.setText(((GlobalValue)MainActivity.this.getApplication()).iLiveBitrate +"KBps \u25BC");

		TV_EnterLive.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fields are assigned before StartLive() is called, and the dialog
						// closes only afterwards.
						rtmpurl=url;
						rtmpplaypath =play_path;
						StartLive();
						dialog.dismiss();

					}
				}
		);

		TV_LiveResolution.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
							@Override
							public void callback(int ItemText) {
								((GlobalValue) getApplication()).iLiveRes = ItemText;
								TV_LiveResolution.setText(resitems[((GlobalValue) getApplication()).iLiveRes] + " \u25BC");
								Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
							}
						});
					}
				}
		);

		TV_LiveBitrate.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This local dialog hides the outer option dialog, so dismissing it leaves
						// the option dialog open.
						final Dialog dialog = new Dialog(MainActivity.this);

						dialog.setContentView(R.layout.numberpickerdialog);
						Button b1 = (Button) dialog.findViewById(R.id.button1);
						Button b2 = (Button) dialog.findViewById(R.id.button2);


						dialog.setTitle(getString(R.string.bitrate));
						TextView title= (TextView)dialog.findViewById(R.id.title);
						title.setText(getString(R.string.bitrate));

						TextView unit= (TextView)dialog.findViewById(R.id.unit);
						unit.setText("KBps");

						final NumberPicker np = (NumberPicker)dialog.findViewById(R.id.numberPicker1);

						// NumberPicker values are indices into bitratelist. The range is set
						// before setDisplayedValues, which needs an array at least as long as
						// max-min+1.
						np.setMaxValue(bitratelist.length - 1);
						np.setMinValue(0);
						np.setDisplayedValues(bitratelist);
						np.setWrapSelectorWheel(false);
						// This selects the entry equal to the saved bitrate. If the saved value is
						// not in the list, setValue is never called.
						for (int i = 0; i < bitratelist.length; i++) {
							if(Integer.parseInt(bitratelist[i]) == ((GlobalValue) getApplication()).iLiveBitrate){

								np.setValue(i);
							}
						}

						b1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((GlobalValue) getApplication()).iLiveBitrate = Integer.parseInt(bitratelist[np.getValue()]);
								TV_LiveBitrate.setText(((GlobalValue) getApplication()).iLiveBitrate + "KBps");
								Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
								dialog.dismiss();
							}
						});

						b2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
						// Only this picker dialog is tracked in CurOpeningDialog; the option
						// dialog around it is not.
						CurOpeningDialog=dialog;
						AnimateDialog(CurOpeningDialog);

					}
				}
		);

		TV_ShareLive.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setType("text/*");
						// create intent to show chooser

						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.welcome_to_my_channel)+((GlobalValue)getApplication()).LiveAddress);
						Intent chooser = Intent.createChooser(intent, getString(R.string.share_to));
						startActivity(chooser);

					}
				}
		);

		dialog.show();
		AnimateDialog(dialog);
	}

	/**
	 * Shows the custom RTMP dialog, filled in from the stored URL and stream key, with a QR scan
	 * button.
	 */
	public void BeforeLiveCustomDialog(){
		liveCustomDialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		liveCustomDialog.setContentView(R.layout.livecustomdialog);
		TextView mb_EnterLive=(TextView) liveCustomDialog.findViewById(R.id.startlive);
		final EditText et_rtmpurl=(EditText) liveCustomDialog.findViewById(R.id.rtmpurl);
		final EditText et_streamkey=(EditText) liveCustomDialog.findViewById(R.id.streamkey);
		ImageButton scanbutton=(ImageButton) liveCustomDialog.findViewById(R.id.qrcodebutton);
		et_rtmpurl.setText(((GlobalValue)getApplication()).CustomRtmpUrl);
		et_streamkey.setText(((GlobalValue)getApplication()).CustomStreamKey);

		scanbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MipcaActivityCapture.class);
				// Request code 1 marks this scan when its result returns to the activity.
				startActivityForResult(intent, 1);
			}
		});
		mb_EnterLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue)getApplication()).CustomRtmpUrl=et_rtmpurl.getText().toString();
				((GlobalValue)getApplication()).CustomStreamKey=et_streamkey.getText().toString();
				rtmpurl=((GlobalValue)getApplication()).CustomRtmpUrl;
				rtmpplaypath=((GlobalValue)getApplication()).CustomStreamKey;
				// only start when both the URL and the stream key are set
				if (rtmpurl.length()!=0&&rtmpplaypath.length()!=0) {
					StartLive();
					liveCustomDialog.dismiss();
				}
			}
		});

		liveCustomDialog.show();
		AnimateDialog(liveCustomDialog);
	}

	/**
	 * Shows three sliders that change the camera's image values live as they move.
	 */
	public void OnBCSSettingDialog(){
		// If brightness cannot be adjusted, only an alert is shown and none of the three sliders
		// are offered.
		if (!mCameraHandler.isBrightnessCanAdjust()) {
			showAlert1(getString(R.string.bcs_modified),getString(R.string.OK));
			return;
		}
		final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		dialog.setContentView(R.layout.bcssettingdialog);
		// -2147483647: brightness, -2147483646: contrast, -2147483640: saturation
		int iBrightness = mCameraHandler.getValue(-2147483647);
		int iContrast = mCameraHandler.getValue(-2147483646);
		int iSaturation = mCameraHandler.getValue(-2147483640);
		SeekBar mBrightnessBar=(SeekBar)dialog.findViewById(R.id.brightnessbar);
		SeekBar mContrastBar=(SeekBar)dialog.findViewById(R.id.contrastbar);
		SeekBar mSaturationBar=(SeekBar)dialog.findViewById(R.id.saturationbar);
		final TextView brightnesstext=(TextView) dialog.findViewById(R.id.brightnessnum);
		final TextView contrasttext=(TextView) dialog.findViewById(R.id.contrastnum);
		final TextView saturationtext=(TextView) dialog.findViewById(R.id.saturationnum);

		// Progress runs 0..99 and the listeners send progress+1, so the camera receives 1..100:
		// progress 0 sends 1, and progress 99 sends 100.
		mBrightnessBar.setMax(99);
		// The listeners are attached only after the initial setProgress calls, so positioning the
		// bars from the camera's current values does not write those values back through setValue.
		mBrightnessBar.setProgress(iBrightness);
		brightnesstext.setText(String.valueOf(iBrightness)+"%");

		mContrastBar.setMax(99);
		mContrastBar.setProgress(iContrast);
		contrasttext.setText(String.valueOf(iContrast)+"%");

		mSaturationBar.setMax(99);
		mSaturationBar.setProgress(iSaturation);
		saturationtext.setText(String.valueOf(iSaturation)+"%");

		// This fires for every progress change, whatever fromUser says, and each step goes
		// straight to the camera while dragging.
		mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// 当SeekBar的值改变时回调
				brightnesstext.setText(String.valueOf(progress+1)+"%");
				mCameraHandler.setValue(-2147483647, progress + 1);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// 当SeekBar开始滑动时回调
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 当SeekBar停止滑动时回调
			}
		});
		mContrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// 当SeekBar的值改变时回调
				contrasttext.setText(String.valueOf(progress+1)+"%");
				mCameraHandler.setValue(-2147483646, progress+1);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// 当SeekBar开始滑动时回调
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 当SeekBar停止滑动时回调
			}
		});

		mSaturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// 当SeekBar的值改变时回调
				saturationtext.setText(String.valueOf(progress+1)+"%");
				mCameraHandler.setValue(-2147483640, progress+1);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// 当SeekBar开始滑动时回调
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 当SeekBar停止滑动时回调
			}
		});
		dialog.show();
		CurOpeningDialog=dialog;
		AnimateDialog(CurOpeningDialog);
	}

	/**
	 * Both start empty and are passed unchanged to every setWaterMark call in this class.
	 */
	private String province = "";
	private String city = "";
	/**
	 * Shows the watermark chooser. Each choice stores its index, saves the settings and applies
	 * the watermark to the camera.
	 */
	public void OpenWaterMarkDialog(){
		final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		dialog.setContentView(R.layout.watermarkdialog);

		ImageButton mb_TextImageByte = (ImageButton) dialog.findViewById(R.id.textmark);
		ImageButton mb_LogoImageByte = (ImageButton) dialog.findViewById(R.id.imagemark);
		ImageButton mb_TimeImageByte = (ImageButton) dialog.findViewById(R.id.datemark);
		ImageButton mb_LocationImageByte = (ImageButton) dialog.findViewById(R.id.gpsmark);
		ImageButton mb_None = (ImageButton) dialog.findViewById(R.id.clearmark);

		// This highlights the button for the saved index: 0 text, 1 logo, 2 time, 3 location, 4
		// none. Any other value highlights nothing.
		switch(((GlobalValue) getApplication()).iWaterMarkIndex){
			case 0:
				mb_TextImageByte.setImageResource(R.drawable.t_2);
				break;
			case 1:
				mb_LogoImageByte.setImageResource(R.drawable.p_2);
				break;
			case 2:
				mb_TimeImageByte.setImageResource(R.drawable.s_2);
				break;
			case 3:
				mb_LocationImageByte.setImageResource(R.drawable.d_2);
				break;
			case 4:
				mb_None.setImageResource(R.drawable.n_2);
				break;
		}

		mb_TextImageByte.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 0;
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						// The index is saved first, then the settings dialog opens, and then the
						// current watermark fields go to the camera before this chooser closes.
						WaterMarkSettingsDialog();
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
								((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition,
								((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText,
								((GlobalValue) getApplication()).iWaterMarkImage);
						dialog.dismiss();

					}
				}
		);
		mb_LogoImageByte.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 1;
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						WaterMarkSettingsDialog();
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
								((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition,
								((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText,
								((GlobalValue) getApplication()).iWaterMarkImage);
						dialog.dismiss();

					}
				}
		);
		mb_TimeImageByte.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 2;
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						WaterMarkSettingsDialog();
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
								((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition,
								((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText,
								((GlobalValue) getApplication()).iWaterMarkImage);
						dialog.dismiss();

					}
				}
		);
		mb_LocationImageByte.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 3;
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						WaterMarkSettingsDialog();
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
								((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition,
								((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText,
								((GlobalValue) getApplication()).iWaterMarkImage);
						dialog.dismiss();

					}
				}
		);
		mb_None.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 4;
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
								((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition,
								((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText,
								((GlobalValue) getApplication()).iWaterMarkImage);
						dialog.dismiss();

					}
				}
		);

		dialog.show();
		CurOpeningDialog=dialog;
		AnimateDialog(CurOpeningDialog);
	}
}
