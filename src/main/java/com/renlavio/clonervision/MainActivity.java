package com.renlavio.clonervision;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.CameraViewInterface;
import com.facebook.CallbackManager;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;

public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,  GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "MainActivity";

	private static int PREVIEW_WIDTH = 1920;
	private static int PREVIEW_HEIGHT = 1080;
	private static int PREVIEW_MODE = 1;
	private static int VBITRATE = 5 * 1024 * 1024;
	private static int CAPTURE_WIDTH = 1280;
	private static int CAPTURE_HEIGHT = 720;

	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	private static final int REQUEST_GMS_ERROR_DIALOG = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 2;
	private static final int REQUEST_AUTHORIZATION = 3;
	private static final int REQUEST_STREAMER = 4;

	private static final int RC_SIGN_IN = 100;
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 102;
	private static final int RESULT_REQUEST_CODE = 103;

	private static final int[] AUDIO_SOURCES = new int[] {
        	MediaRecorder.AudioSource.MIC,
        	MediaRecorder.AudioSource.CAMCORDER,
	};


	private boolean mIsPreviewing = false;
	private boolean mRecording = false;

	private boolean mLiving = false;


	private UVCCameraHandler mCameraHandler;

	private ProgressDialog mProgressDialog;

	private USBMonitor mUSBMonitor;
	Runnable GifRecRunable;
	FloatingActionButton readyButton,  effectButton;
	FloatingActionMenu   leftLowerMenu;
	Runnable OchCountRunable;
	Runnable RecordCountRunable;
	CallbackManager callbackManager;
	NormalDrawBoardView myDrawView;
	Dialog liveCustomDialog;


	FloatingActionMenu rightLowerMenu;

	private ToggleButton mCameraButton;


	LocationManager locationManager;

	private AudioThread mAudioThread = null;

	AudioRecord audioRecord = null;
	AudioTrack localAudioTrack = null;
	int timecount = 0;

	int iWaterMarkShowFlag = 0;
	int iVideoEffectShowFlag = 0;
	int iCaptureShowFlag = 0;

	boolean bRecGifFlag = false;

	UsbDevice curDevice = null;

	private HandlerThread thread1 = null;
	private Handler mHandler1 = null;

	private HandlerThread thread2 = null;
	private Handler mHandler2 = null;
	private boolean  mRunning2 = false;

	private HandlerThread thread3 = null;
	private Handler mHandler3 = null;
	private boolean  mRunning3 = false;

	private float mLat = 0.0f;
	private float mLon = 0.0f;

	private String province = "";
	private String city = "";

	private long statisticstarttime = 0;
	private boolean bShowButtons = false;

	private boolean bShortRecStatus = false;
	private long exitTime = 0;
	private boolean bOchHasOccured = false;

	private int bHasSound = -1;
	private boolean bWebrtcInit = false;

	public boolean bLivingStream = false;
	public String rtmpurl = "";
	public String rtmpplaypath = "";

	Dialog waterMarkDialog = null;

	Dialog CurOpeningDialog = null;

	MediaAudioEncoder.ResultCallBack  dbcallback = null;

	private int currentlivemode = -1;

	
    private CameraViewInterface mUVCCameraView = null;


	final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	GoogleAccountCredential credential;

	UpdateManager mUpdateManager = null;

	boolean adpopupflag = false;
	String BlackListName = "";
	public int previewOchCount = 0;
	final String[]  resitems = {"1080P","720P","480P"};

	final String[]  facebookprivacylist = {"{\"value\":\"EVERYONE\"}", "{\"value\":\"ALL_FRIENDS\"}", "{\"value\":\"SELF\"}"};


    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private CameraPreview mPreview;
	private SensorManager mSensorManager;
	private Sensor mLight;

	private GoogleApiClient mGoogleApiClient;
	private String mChosenAccountName;

    private SignInButton signinButton;


	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(final UsbDevice device) {
			// Permission is requested only for UVC devices and only while nothing is previewing,
			// so a second camera plugged in during preview is ignored. A granted permission leads
			// to onConnect.
			if (Utils.IsUVCDevice(device) && (!mIsPreviewing)) {
				getUSBMonitor().requestPermission(device);
			}
		}

		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			if (DEBUG) Log.v(TAG, "onConnect:");

			if (Utils.IsUVCDevice(device)) {
				// Without a camera handler the control block is not opened and no state changes.
				if (mCameraHandler == null){
					return;
				}

				mCameraHandler.open(ctrlBlock);

				// The flag is set before the blacklist check. A connect that stops there still
				// counts as previewing, so onAttach will not ask permission for another camera.
				mIsPreviewing = true;
				curDevice = device;

				BlackListItem biltem = BlackList.IsDeviceInBlackList(device);
				// The popup needs a matching item with a nonzero Action, a usage count at or above
				// its threshold, and no ad shown yet. adpopupflag turns true only after a page
				// finishes loading, so a reconnect during loading can load the ad again.
				if(biltem != null  && biltem.Action != 0 &&  biltem.Trigerthreshold <=  ((GlobalValue)getApplication()).iUsedCount && adpopupflag == false)
				{
					if(biltem.Action == 1) {
						// WebView must be created and driven on the UI thread, so the ad setup is
						// posted there.
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								WebView mWebView = (WebView) findViewById(R.id.adview);
								mWebView.setOnTouchListener(MainActivity.this);
								mWebView.getSettings().setJavaScriptEnabled(true);
								mWebView.getSettings().setLoadWithOverviewMode(true);
								mWebView.getSettings().setUseWideViewPort(true);

								mWebView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										// Loading the link in this same view and returning true
										// keeps navigation inside the ad view instead of handing
										// it to another app.
										view.loadUrl(url);
										return true;
									}

									@Override
									public void onPageFinished(WebView view, String url) {
										float scale = getResources().getDisplayMetrics().density;
										// Converts the item size from dp to pixels, rounding to
										// nearest. For example, 300 at density 2.0 gives 600.5,
										// which becomes 600 px. widthdp and heightdp hold pixel
										// values.
										int widthdp = (int) (biltem.Width * scale + 0.5f);
										int heightdp = (int) (biltem.Height * scale + 0.5f);
										RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthdp, heightdp);
										lp.addRule(RelativeLayout.CENTER_IN_PARENT);
										((RelativeLayout) findViewById(R.id.adlayout)).setLayoutParams(lp);
										((RelativeLayout) findViewById(R.id.adlayout)).setVisibility(View.VISIBLE);

										BlackListName = biltem.Title;
										Utils.ReportCampaignToFireBase(((GlobalValue) getApplication()), BlackListName, "Loaded");
										Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "loaded", biltem.Title, "ads");

										// Set only here, so the blacklist popup shows at most once
										// per activity instance after a successful load.
										adpopupflag = true;
									}
								});
								mWebView.loadUrl(biltem.Adurl);

							}
						});
					}
					// Action 2 ends onConnect after the camera is opened but before watermark
					// setup, the location lookup and preview start.
					if(biltem.Action == 2){
						Utils.ReportCampaignToFireBase(((GlobalValue) getApplication()), BlackListName, "preview was disabled triggered by " + biltem.Title);
						Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "disabled", "preview was disabled triggered by " + biltem.Title, "ads");
						showAlert1(getString(R.string.limit_trial_count)+biltem.Trigerthreshold+getString(R.string.continue_purchase_product),"OK");
						return;
					}
				}

				// getProductName needs API 21.
				if (Build.VERSION.SDK_INT >= 21) {
					((GlobalValue) getApplication()).VideoDeviceName = device.getProductName();
				}

				mCameraHandler.setWaterMark(province,city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				if (Build.VERSION.SDK_INT >= 21) {
					Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_ID", device.getVendorId() +"__"+ device.getManufacturerName());
					Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ID", device.getProductId() + "__"+device.getProductName());

					Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_ID", device.getVendorId() +"__"+ device.getManufacturerName(), "UVC_device_ID");
					Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ID", device.getProductId() + "__"+device.getProductName(), "UVC_device_firmware_ID");

					// getVersion needs API 23.
					if (Build.VERSION.SDK_INT >= 23) {
						Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_VERSION", device.getProductId() + "__"+device.getVersion());
						Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_VERSION", device.getProductId() + "__"+device.getVersion(), "UVC_device_firmware_VERSION");
					}
				}



				// When GetAllParam(0) returns true, onConnect ends here, with the camera open but
				// no location lookup, capture setup or preview.
				if(GetAllParam(0) == true)
					return;

				MyLog.e("onConnect ====> ", "PREVIEW_WIDTH: " +PREVIEW_WIDTH+ ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);

				// Fetch the location in the background
				GetLocationThread mLocationThread = new GetLocationThread();
				new Thread(mLocationThread).start();

				UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_WIDTH, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
				startPreview();

				// Only bHasSound == 0 skips audio; the initial -1 still starts the thread. The
				// null check keeps it to one thread per connection.
				if(mAudioThread == null  && bHasSound != 0) {
					mAudioThread = new AudioThread();
					mAudioThread.start();
				}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowPreviewControl(false);
					}
				});


				// new Handler() binds to the calling thread's Looper, so this check needs
				// onConnect to run on a thread that has one. After one second, a handler that is
				// still not previewing is reported as a firmware error.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(mCameraHandler.isPreviewing() == false)
						{
							if (Build.VERSION.SDK_INT >= 21) {
								Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ERROR", device.getProductName()+ "__" +device.getManufacturerName());

								Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ERROR", device.getProductName()+ "__" +device.getManufacturerName(),"UVC_device_firmware_ERROR");
							}
						}
					}
				}, 1000);
             }
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			if (DEBUG) Log.v(TAG, "onDisconnect:");

			if (Utils.IsUVCDevice(device)) {
				try {

					// stop() and release() can throw, for example on an uninitialized recorder.
					// The exception is swallowed so the rest of the disconnect still runs.
					if (audioRecord != null) {
						audioRecord.stop();
						Log.e(TAG, "======================audioRecord.stop();======================");
						audioRecord.release();
						Log.e(TAG, "======================audioRecord.release();======================");
						audioRecord = null;
					}
				}catch (Exception e) {}

				// Forgets curDevice only when the disconnected device matches the one that
				// connected.
				if(curDevice != null && (device != null) && device.hashCode() == curDevice.hashCode())
					curDevice = null;

				if(mCameraHandler != null) {

					// Closing is queued rather than done inline, and the handler is checked again
					// because it may be gone by the time the task runs.
					queueEvent(new Runnable() {
						@Override
						public void run() {
							if (mCameraHandler != null) {
								mCameraHandler.close();
							}
						}
					}, 0);
					mIsPreviewing=false;
					// Cleared so the next onConnect starts a new AudioThread.
					mAudioThread = null;
				}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowPreviewControl(true);
						showPenLayout(0);
						// Recording is stopped and its files added only if a recording was in
						// progress when the camera went away.
						if (mRecording && mCameraHandler != null) {
							stopRecordAndAddFiles();
						}
					}
				});
			}
		}

		@Override
		public void onDettach(final UsbDevice device) {
			if (Utils.IsUVCDevice(device)) {
				// Detach only clears the preview flag; the camera handler is closed in
				// onDisconnect.
				mIsPreviewing=false;
			}
		}

		@Override
		public void onCancel(final UsbDevice device) {
			if (DEBUG) Log.v(TAG, "onCancel:UsbDevice device");
		}
	};


	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onGetGpsLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			onGetGpsLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
			// The last known location may be null; onGetGpsLocation also receives null when a
			// provider is disabled.
			Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
			onGetGpsLocation(lastKnownLocation);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

}
