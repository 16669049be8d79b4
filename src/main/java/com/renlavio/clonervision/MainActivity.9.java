package com.renlavio.clonervision;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.core.listener.RESConnectionListener;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent,
		RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

	private Camera mCamera;

	// Preview sizes of the camera, limited to 1280x720
	private List<Camera.Size> getPreviewListFromCamera() {
		List<Camera.Size> sizelist;
		sizelist = mCamera.getParameters().getSupportedPreviewSizes();
		// The index only advances when nothing was removed, so the element that shifts into slot i
		// is checked too. Example: [1920x1080, 1280x720, 640x480] becomes [1280x720, 640x480].
		for (int i = 0; i < sizelist.size(); ) {
			Camera.Size size = sizelist.get(i);
			if ((size.width > 1280) || (size.height > 720))
				sizelist.remove(i);
			else
				i++;
		}
		return sizelist;
	}

	public String rtmpurl = "";

	public String rtmpplaypath = "";

	Dialog CurOpeningDialog = null;
	public void PIPOptionDialog() {
		final String[] camerafacelist = new String[]{getString(R.string.back_camera), getString(R.string.front_camera)};
		final String[] positionlist = {getString(R.string.top_left), getString(R.string.top_right), getString(R.string.bottom_left), getString(R.string.bottom_right)};
		// Every entry must parse as an integer, since both the picker setup and the Save button
		// call Integer.parseInt on it.
		final String[] opacitylist = {"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
		// Chroma key choices: grey steps from black to white, then a hue cycle
		final int[] colors = {
				Color.rgb(0, 0, 0),
				Color.rgb(42, 42, 42),
				Color.rgb(85, 85, 85),
				Color.rgb(128, 128, 128),
				Color.rgb(170, 170, 170),
				Color.rgb(213, 213, 213),
				Color.rgb(255, 255, 255),
				Color.rgb(255, 0, 0),
				Color.rgb(255, 0, 42),
				Color.rgb(255, 0, 85),
				Color.rgb(255, 0, 128),
				Color.rgb(255, 0, 170),
				Color.rgb(255, 0, 213),
				Color.rgb(255, 0, 255),
				Color.rgb(213, 0, 255),
				Color.rgb(170, 0, 255),
				Color.rgb(128, 0, 255),
				Color.rgb(85, 0, 255),
				Color.rgb(42, 0, 255),
				Color.rgb(0, 0, 255),
				Color.rgb(0, 42, 255),
				Color.rgb(0, 85, 255),
				Color.rgb(0, 128, 255),
				Color.rgb(0, 170, 255),
				Color.rgb(0, 213, 255),
				Color.rgb(0, 255, 255),
				Color.rgb(0, 255, 213),
				Color.rgb(0, 255, 170),
				Color.rgb(0, 255, 128),
				Color.rgb(0, 255, 85),
				Color.rgb(0, 255, 42),
				Color.rgb(0, 255, 0),
				Color.rgb(42, 255, 0),
				Color.rgb(85, 255, 0),
				Color.rgb(128, 255, 0),
				Color.rgb(170, 255, 0),
				Color.rgb(213, 255, 0),
				Color.rgb(255, 255, 0),
				Color.rgb(255, 213, 0),
				Color.rgb(255, 170, 0),
				Color.rgb(255, 128, 0),
				Color.rgb(255, 85, 0),
				Color.rgb(255, 42, 0),
		};
		// mCamera is only checked after ReadyPip() has run; moving the check before that call
		// changes what it sees.
		ReadyPip();
		if (mCamera == null) {
			showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
			return;
		}
		final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);
		d.setContentView(R.layout.pipoptiondialog);

		final TextView cameraface = (TextView) d.findViewById(R.id.cameraface);
		final TextView camerares = (TextView) d.findViewById(R.id.camerares);
		final TextView cameraposition = (TextView) d.findViewById(R.id.cameraposition);
		final TextView cameraopacity = (TextView) d.findViewById(R.id.cameraopacity);
		final TextView view4 = (TextView) d.findViewById(R.id.startpip);
		final CheckBox enablechromakey = (CheckBox) d.findViewById(R.id.enablechromakey);
		final View chromakey = d.findViewById(R.id.chromakey);
		final ImageButton chromakeywarn = (ImageButton) d.findViewById(R.id.chromakeywarn);
		// iCameraFace indexes camerafacelist directly, so it must be 0 (back) or 1 (front).
		cameraface.setText(camerafacelist[((GlobalValue) getApplication()).iCameraFace] + " \u25BC");
		cameraopacity.setText(((GlobalValue) getApplication()).iCameraAlpha + "% \u25BC");
		// The checkbox mirrors the stored 0/1 flag; every toggle writes the flag and saves
		// settings at once.
		enablechromakey.setChecked(((GlobalValue) getApplication()).iCameraEnableChromaKey == 1);
		chromakey.setBackgroundColor(((GlobalValue) getApplication()).iCameraChromaKey);

		enablechromakey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					((GlobalValue) getApplication()).iCameraEnableChromaKey = 1;
				else
					((GlobalValue) getApplication()).iCameraEnableChromaKey = 0;
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
			}
		});

		chromakeywarn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlert1(getString(R.string.chrome_key_color), getString(R.string.OK));
			}
		});

		chromakey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(MainActivity.this, colors);
				colorPickerDialog.
						setOnColorChangedListener(new OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								((GlobalValue) getApplication()).iCameraChromaKey = color;
								chromakey.setBackgroundColor(((GlobalValue) getApplication()).iCameraChromaKey);
								Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
							}
						}).
						setCheckedColor(((GlobalValue) getApplication()).iCameraChromaKey).
						setTitle(getString(R.string.color)).
						build(9).
						show();
			}
		});

		// An empty list means no usable preview size at or below 1280x720, and the dialog is not
		// opened.
		List<Camera.Size> previewSizelist = getPreviewListFromCamera();
		if (previewSizelist.size() == 0) {
			showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
			return;
		} else {
			// A stored resolution that this camera does not offer within the 1280x720 limit is
			// replaced before it is shown.
			if (isInThePreviewSizeList(previewSizelist) == -1) {
				int min = GetPropriateSizeMinimun(previewSizelist);
				((GlobalValue) getApplication()).iCameraWidth = previewSizelist.get(min).width;
				((GlobalValue) getApplication()).iCameraHeight = previewSizelist.get(min).height;
			}
		}
		camerares.setText(((GlobalValue) getApplication()).iCameraWidth + "X" + ((GlobalValue) getApplication()).iCameraHeight + " \u25BC");

		// iCameraPosition indexes positionlist and must be in 0..3.
		cameraposition.setText(positionlist[((GlobalValue) getApplication()).iCameraPosition] + " \u25BC");
		view4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without camera permission nothing is saved and the options dialog stays open.
				if (checkPermissionCamera()) {
					((GlobalValue) getApplication()).iCameraSwitch = 1;
					Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
					ReadyPip();
					StartPip();
					d.dismiss();
				}
			}
		});

		camerares.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Camera.Size> previewSizelist = getPreviewListFromCamera();
				if (previewSizelist.size() == 0) {
					showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
					return;
				}
				// Menu entries keep the same order as previewSizelist, so the chosen index maps
				// straight back to a size.
				String[] resolution = new String[previewSizelist.size()];
				for (int i = 0; i < previewSizelist.size(); i++) {
					Camera.Size size = previewSizelist.get(i);
					resolution[i] = size.width + "X" + size.height;
				}
				showPopupMenu(resolution, new BaseActivity.ResultCallBack3() {
					@Override
					public void callback(int res) {
						((GlobalValue) getApplication()).iCameraWidth = previewSizelist.get(res).width;
						((GlobalValue) getApplication()).iCameraHeight = previewSizelist.get(res).height;
						camerares.setText(((GlobalValue) getApplication()).iCameraWidth + "X" + ((GlobalValue) getApplication()).iCameraHeight + " \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						// Destroying and re-preparing the PIP makes the new resolution take
						// effect.
						destoryPip();
						ReadyPip();
					}
				});
			}
		});

		cameraface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(camerafacelist, new BaseActivity.ResultCallBack3() {
					@Override
					public void callback(int res) {
						((GlobalValue) getApplication()).iCameraFace = res;
						cameraface.setText(camerafacelist[((GlobalValue) getApplication()).iCameraFace] + " \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						// The camera is recreated before its sizes are read, because the supported
						// sizes belong to the newly chosen face.
						destoryPip();
						ReadyPip();
						List<Camera.Size> previewSizelist = getPreviewListFromCamera();
						if (previewSizelist.size() == 0) {
							showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
							return;
						} else {
							if (isInThePreviewSizeList(previewSizelist) == -1) {
									((GlobalValue) getApplication()).iCameraWidth = previewSizelist.get(0).width;
									((GlobalValue) getApplication()).iCameraHeight = previewSizelist.get(0).height;
							}
						}
						camerares.setText(((GlobalValue) getApplication()).iCameraWidth + "X" + ((GlobalValue) getApplication()).iCameraHeight + " \u25BC");
					}
				});
			}
		});

		cameraposition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(positionlist, new BaseActivity.ResultCallBack3() {
					@Override
					public void callback(int res) {
						((GlobalValue) getApplication()).iCameraPosition = res;
						cameraposition.setText(positionlist[((GlobalValue) getApplication()).iCameraPosition] + " \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
					}
				});
			}
		});

		cameraopacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
				dialog.setContentView(R.layout.numberpickerdialog);

				final Button button1 = (Button) dialog.findViewById(R.id.button1);
				final Button button2 = (Button) dialog.findViewById(R.id.button2);

				dialog.setTitle(getString(R.string.transparency));
				((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.transparency));
				((TextView) dialog.findViewById(R.id.unit)).setText("%");
				final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
				// The picker works on indexes 0..9 and shows the matching label, so index 4
				// displays "50" and saves alpha 50.
				np.setMaxValue(opacitylist.length - 1);
				np.setMinValue(0);
				np.setDisplayedValues(opacitylist);
				np.setWrapSelectorWheel(false);
				// If the stored alpha is not one of the listed values, no index is set and the
				// picker keeps its initial value.
				for (int i = 0; i < opacitylist.length; i++) {
					if (Integer.parseInt(opacitylist[i]) == ((GlobalValue) getApplication()).iCameraAlpha) {
						np.setValue(i);
					}
				}
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Save
						((GlobalValue) getApplication()).iCameraAlpha = Integer.parseInt(opacitylist[np.getValue()]);
						cameraopacity.setText(((GlobalValue) getApplication()).iCameraAlpha + "% \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						dialog.dismiss();
					}
				});

				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Cancel
						dialog.dismiss();
					}
				});

				dialog.show();
				// CurOpeningDialog always refers to the most recently shown dialog, so opening the
				// opacity picker replaces the reference to the options dialog.
				CurOpeningDialog = dialog;
				AnimateDialog(CurOpeningDialog);
			}
		});

		d.show();
		CurOpeningDialog = d;
		AnimateDialog(CurOpeningDialog);
	}

	/**
	 * Asks only for permissions not yet granted, all in one request; when every permission is
	 * already held, no request is made.
	 */
	private void request_permissions() {
		List<String> permissionList = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.RECORD_AUDIO);
		}
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (!permissionList.isEmpty()) {
			// Request code 1002 must match the case handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(
					new String[permissionList.size()]), 1002);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1002:
				// A separate toast is shown for each denied permission; granted ones are not
				// reported.
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						int grantRes = grantResults[i];
						if (grantRes == PackageManager.PERMISSION_DENIED) {
							Toast.makeText(this, permissions[i] + "权限被拒绝了，程序相关功能将无法使用.", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Twitch video
	public class SetTwitchLiveThread implements Runnable {
		String access_token;

		public SetTwitchLiveThread(String access_token) {
			this.access_token = access_token;
		}

		@Override
		public void run() {
			try {
				String str = HttpRequest.QueryTwitchChannel(getString(R.string.twitch_client_id), access_token);
				// An empty or null channel response ends the run with no dialog; only the progress
				// indicator is cleared.
				if (str != null && str.length() != 0) {
					Log.e("MainActivity", "Twitch get channel");
					final JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
					rtmpplaypath = json.getString("stream_key");
					if (rtmpplaypath != null) {
						// Update streaming url.
						((GlobalValue) getApplication()).LiveAddress = json.getString("url");
					} else {
						showAlert1(getString(R.string.permission_twitch_account), getString(R.string.OK));
						return;
					}

					String servers = HttpRequest.QueryTwitchServer(getString(R.string.twitch_client_id));
					// With no server list the run ends after storing the stream key and
					// LiveAddress, and no picker is shown.
					if (servers != null && servers.length() != 0) {
						JSONObject jsonServer = new JSONObject(servers);
						JSONArray ingestArray = jsonServer.getJSONArray("ingests");
						int numingster = ingestArray.length();
						// Index 0 is used when no ingest is flagged default; if several are
						// flagged, the last one wins.
						int defaultindex = 0;
						final String[] twitchServerName = new String[numingster];
						final String[] twitchServerUrl = new String[numingster];
						for (int i = 0; i < numingster; i++) {
							JSONObject curJson = ingestArray.getJSONObject(i);
							if (curJson.getBoolean("default")) {
								defaultindex = i;
							}
							twitchServerName[i] = curJson.getString("name");
							twitchServerUrl[i] = curJson.getString("url_template");
						}

						// A stored TwitchServer name that matches an ingest overrides the server's
						// default flag, so the user's earlier choice is preselected.
						for (int i = 0; i < numingster; i++) {
							if (((GlobalValue) getApplication()).TwitchServer.equals(twitchServerName[i])) {
								defaultindex = i;
							}
						}
						final int finalDefaultindex = defaultindex;
						// Dialogs must be built on the UI thread; the arrays are final so the
						// callbacks can read them.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).
										setTitle("Select ingest server").
										setSingleChoiceItems(twitchServerName, finalDefaultindex, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												((GlobalValue) getApplication()).TwitchServer = twitchServerName[which];
												Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
												// The template's key placeholder is dropped, leaving
												// a base URL; the key travels separately as
												// rtmpplaypath into BeforeLiveDialog.
												rtmpurl = twitchServerUrl[which].replace("{stream_key}", "");
												dialog.dismiss();
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														BeforeLiveDialog(rtmpurl, rtmpplaypath);
													}
												});
											}
										}).create();
								dialog.show();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit path, including the early return and any exception, so the
				// progress indicator is always dismissed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
					}
				});
			}
		}
	}

	/**
	 * Refreshes the blacklist from the server; an empty response or any exception leaves the
	 * current list unchanged.
	 */
	public class CheckBlackListThread implements Runnable {
		@Override
		public void run() {
			try {
				String lst = HttpRequest.QueryBlackList();
				if (lst != null && lst.length() != 0)
				{
					BlackList.UpdateBlackList(MainActivity.this, lst);
					Log.e("MainActivity", "BlackList.UpdateBlackList=====");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
