/*
 * Runs the main capture screen for a USB (UVC) camera. It connects the camera through USBMonitor
 * and UVCCameraHandler, then drives preview, recording, short videos, GIFs, stills and RTMP live
 * streams, plus a built-in camera shown as picture-in-picture. GetAllParam and GetLiveParam fill
 * the static size and bitrate fields, and each SetCaptureParam call reads them, so they must be
 * refreshed right before that call. Settings live on the GlobalValue application object and are
 * written back with Utils.SaveSettings. The YouTube, Facebook, Twitch and custom flows each end by
 * setting rtmpurl and rtmpplaypath and opening BeforeLiveDialog, which calls StartLive. Background
 * HandlerThreads time the recording, the GIF or short-video countdown and the och check, and
 * AudioThread monitors the microphone between recordings.
 */
package com.renlavio.clonervision;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.CameraViewInterface;
import com.renlavio.widget.UVCCameraTextureView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The main screen. It handles Facebook, Google and Twitch live setup through activity results, and
 * the two floating menus for capture and effects.
 *
 * Main screen that drives USB camera preview, still and GIF capture, live streaming and YouTube
 * sign-in. It receives stream connection results through RESConnectionListener.
 *
 * Main camera screen. It opens dialogs for live-stream options, a custom RTMP target, brightness,
 * contrast and saturation, and watermarks. Settings are kept on the GlobalValue application object
 * and written out with Utils.SaveSettings.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
	/**
	 * Gates the verbose Log.v calls in the USB connect listener.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "MainActivity";

	/**
	 * These are static, so the resolution and mode chosen by GetAllParam carry over to later
	 * instances of this activity. An unknown resolution index leaves the previous values
	 * unchanged.
	 *
	 * These are static and not final. They set the size every pen overlay is scaled to.
	 */
	private static int PREVIEW_WIDTH = 1920;
	private static int PREVIEW_HEIGHT = 1080;
	/**
	 * PREVIEW_MODE is 1 when GetAllParam matched a size from the handler's list 1, and 0 when it
	 * fell back to list 0. GetAllParam (recording) or GetLiveParam (live) overwrites VBITRATE and
	 * the CAPTURE_* fields right before each SetCaptureParam, so these starting values count only
	 * until one of them runs.
	 */
	private static int PREVIEW_MODE = 1;
	private static int VBITRATE = 5242880;
	private static int CAPTURE_WIDTH = 1280;
	private static int CAPTURE_HEIGHT = 720;

	/**
	 * Results for codes 0, 2 and 3 have no case in onActivityResult and go to the default branch,
	 * which hands them to the Facebook callbackManager. REQUEST_GMS_ERROR_DIALOG has the same
	 * value as SCANNING_REQUEST_CODE, so a result with code 1 is handled as a QR scan.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	private static final int REQUEST_GMS_ERROR_DIALOG = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 2;
	private static final int REQUEST_AUTHORIZATION = 3;
	private static final int REQUEST_STREAMER = 4;

	/**
	 * Request codes that onActivityResult switches on. The Twitch login uses the literal 101
	 * there, between RC_SIGN_IN and IMAGE_REQUEST_CODE, so a new code has to avoid 100 to 103.
	 */
	private static final int RC_SIGN_IN = 100;
	private static final int SCANNING_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 102;
	private static final int RESULT_REQUEST_CODE = 103;

	/**
	 * Order matches the iAudioSource test in AudioThread: 0 picks MIC and any other value picks
	 * CAMCORDER.
	 */
	private static final int[] AUDIO_SOURCES = new int[] {
        	MediaRecorder.AudioSource.MIC,
        	MediaRecorder.AudioSource.CAMCORDER,
	};


	/**
	 * Set true in onConnect once the handler has opened the device. Cleared by onDisconnect,
	 * onDettach and onStop. AudioThread loops on it, and OchCountThread and ShowPreviewControl
	 * read it.
	 */
	private boolean mIsPreviewing = false;
	/**
	 * Set by StartRecord(true) and cleared by stopRecordAndAddFiles. RecordCountThread runs while
	 * it is true, and AudioThread's monitor loop ends as soon as it becomes true.
	 */
	private boolean mRecording = false;

	/**
	 * True from StartLive until stopRecordAndAddFiles. It decides whether the stop button calls
	 * StopLive, and it turns off the scheduled-duration stop in RecordCountThread.
	 */
	private boolean mLiving = false;


	// for USB Camera
	private UVCCameraHandler mCameraHandler;

	private ProgressDialog mProgressDialog;

	private USBMonitor mUSBMonitor;
	/**
	 * The three runnables are kept in fields so removeCallbacks in onStop and StartRecord(false)
	 * can target the exact instance that was posted.
	 */
	Runnable GifRecRunable;
	/**
	 * readyButton carries rightLowerMenu (record, live, share), and effectButton carries
	 * leftLowerMenu (draw, effect, watermark, brightness). Both start hidden and are revealed by
	 * ShowControlsAnimation.
	 */
	FloatingActionButton readyButton,  effectButton;
	FloatingActionMenu   leftLowerMenu;
	Runnable OchCountRunable;
	Runnable RecordCountRunable;
	CallbackManager callbackManager;
	/**
	 * Created anew by each showPenLayout(1) and removed from the board by showPenLayout(0). The
	 * pen size, color and clear handlers call it directly, so they rely on the pen toolbar being
	 * open.
	 */
	NormalDrawBoardView myDrawView;
	/**
	 * Kept in a field so onActivityResult can fill its URL and key fields after a QR scan started
	 * from this dialog.
	 */
	Dialog liveCustomDialog;


	FloatingActionMenu rightLowerMenu;

	private ToggleButton mCameraButton;


	LocationManager locationManager;

	/**
	 * Null when no monitor thread is running, or after this activity gave up its reference.
	 * onDisconnect and onStop drop it without joining, because the thread ends by itself once
	 * mIsPreviewing is false.
	 */
	private AudioThread mAudioThread = null;

	/**
	 * Shared between AudioThread, which creates and releases it, and onDisconnect, which stops it
	 * early. localAudioTrack is the playback side, used only when iAudioWhileRec is 1.
	 */
	AudioRecord audioRecord = null;
	AudioTrack localAudioTrack = null;
	/**
	 * Seconds counted by RecordCountThread for the current recording. stopRecordAndAddFiles stores
	 * it as the file length.
	 */
	int timecount = 0;

	int iWaterMarkShowFlag = 0;
	int iVideoEffectShowFlag = 0;
	int iCaptureShowFlag = 0;

	/**
	 * True while a GifRecThread runs. onCameraClicked ignores taps on the preview during that
	 * time.
	 */
	boolean bRecGifFlag = false;

	/**
	 * The device whose preview is open. onDisconnect clears it when that device leaves, and
	 * OchCountThread skips its check while it is null.
	 */
	UsbDevice curDevice = null;

	/**
	 * Each timer gets its own HandlerThread. Teardown removes the posted runnable, quits the
	 * looper and nulls both fields, and the running flags let the loops inside the runnables exit.
	 */
	private HandlerThread mRecordCountHandlerThread = null;
	private Handler mRecordCountHandler = null;

	private HandlerThread mOchCountHandlerThread = null;
	private Handler mOchCountHandler = null;
	private boolean  mOchCountRunning = false;

	private HandlerThread mGifRecHandlerThread = null;
	private Handler mGifRecHandler = null;
	private boolean  mGifRecRunning = false;

	/**
	 * Last position read from a location fix. It is reverse-geocoded into province and city for
	 * the location watermark.
	 */
	private float mLat = 0.0f;
	private float mLon = 0.0f;

	/**
	 * Both start empty and are passed unchanged to every setWaterMark call in this class.
	 *
	 * Passed to every setWaterMark call and empty until assigned.
	 */
	private String province = "";	//水印省份简称
	private String city = "";	//水印县市简称

	private long statisticstarttime = 0;
	/**
	 * True while preview or recording controls are on screen. The first back press only hides
	 * them.
	 */
	private boolean bShowButtons = false;

	/**
	 * True for the length of a short video. onHightRecordClicked refuses to start while it is set,
	 * and stopRecordAndAddFiles adds one second to the stored length.
	 */
	private boolean bShortRecStatus = false;
	private long exitTime = 0;  //记录退出时间
	/**
	 * Once true, OchCountThread's UI step no longer shows the och tip for this activity instance.
	 */
	private boolean bOchHasOccured = false;

	/**
	 * -1 until AudioThread first runs. It becomes 1 when the recorder started within 3000 ms of
	 * the thread starting and 0 when it did not. onConnect starts a monitor unless it is 0,
	 * StartRecord(false) restarts one only when it is 1, and startRecording receives the value.
	 */
	private int bHasSound = -1;
	private boolean bWebrtcInit = false;

	public boolean bLivingStream = false;
	/**
	 * Server part and stream name of the live target. Each platform flow writes them, and
	 * StartLive passes them to the handler. onWriteError reuses them to reconnect.
	 */
	public String rtmpurl = "";
	public String rtmpplaypath = "";

	/**
	 * Assigned only when WaterMarkSettingsDialog opens. saveTrimedIcon checks the picked image's
	 * size only once this is non-null.
	 */
	Dialog waterMarkDialog = null;

	/**
	 * The dialog most recently shown through AnimateDialog. ShowPreviewControl(true) dismisses it
	 * when the camera goes away.
	 */
	Dialog CurOpeningDialog = null;

	/**
	 * Created in onCreate and passed through every SetCaptureParam. The encoder calls it with a
	 * level that drives the microphone bar, whose maximum is 100.
	 */
	MediaAudioEncoder.ResultCallBack  dbcallback = null;

	/**
	 * -1 means no live session, 0 YouTube, 1 Facebook, 2 Twitch, 3 custom. Set by the buttons in
	 * OpenSelectLiveDialog, it picks the logo in StartRecord and makes onCameraPipClicked refuse
	 * PIP in mode 1. Failures and the stop button reset it to -1.
	 */
	private int currentlivemode = -1;

	
    private CameraViewInterface mUVCCameraView = null;


	/**
	 * Transport, JSON factory and the OAuth credential are combined into the YouTube client inside
	 * handleSignInResult.
	 */
	final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	GoogleAccountCredential credential;

	UpdateManager mUpdateManager = null;

	/**
	 * Set when an ad page finishes loading. onConnect then skips the blacklist ad for the rest of
	 * this instance.
	 */
	boolean adpopupflag = false;
	/**
	 * Title of the loaded ad, attached to the campaign reports for load, click and close.
	 */
	String BlackListName = "";
	/**
	 * Incremented by OchCountThread every 3 s and reset to 0 by startPreview, so the first two
	 * ticks after each preview start are skipped.
	 */
	public int previewOchCount = 0;
	/**
	 * Index order is the resolution index stored in iVideoRes: 0 is 1080P, 1 is 720P, 2 is 480P.
	 *
	 * Order matches iVideoRes: index 0 is 1080P, 1 is 720P, 2 is 480P.
	 */
	final String[]  resitems = {"1080P","720P","480P"};

	/**
	 * Indexed by iLivePrivacy. The chosen JSON string is URL-encoded into the privacy parameter of
	 * the Facebook live_videos request.
	 */
	final String[]  facebookprivacylist = {"{\"value\":\"EVERYONE\"}", "{\"value\":\"ALL_FRIENDS\"}", "{\"value\":\"SELF\"}"};


    /**
     * The built-in camera used for picture-in-picture. getCameraInstance opens it, destoryPip
     * releases it, and ReadyPip reopens it on demand.
     */
    private Camera mCamera;
    /**
     * Filled by getCameraInstance only when Camera.open succeeds, and handed to CameraPreview with
     * the camera.
     */
    private Camera.CameraInfo mCameraInfo;
    private CameraPreview mPreview;
	private SensorManager mSensorManager;
	private Sensor mLight;

	/**
	 * Rebuilt on each LoginYouTube call. It exists only to produce the sign-in intent.
	 */
	private GoogleApiClient mGoogleApiClient;
	private String mChosenAccountName;

    private SignInButton signinButton;


	/**
	 * Reacts to the USB monitor. Attach asks for permission, connect opens and configures the
	 * camera and starts preview, disconnect closes it and saves any recording in progress, and
	 * detach only clears the preview flag.
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(final UsbDevice device) {
			// Permission is asked only when no preview is running, so a second camera plugged in
			// does not take over the open one. Permission is the step before onConnect.
			if (Utils.IsUVCDevice(device) && (!mIsPreviewing)) {
				getUSBMonitor().requestPermission(device);
			}
		}

		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			if (DEBUG) Log.v(TAG, "onConnect:");

			if (Utils.IsUVCDevice(device)) {
				// The handler is null after stopCameraView. The device is then ignored, and
				// mIsPreviewing stays false.
				if (mCameraHandler == null){
					return;
				}

				// The device is opened before mIsPreviewing is set, so the loops that watch the
				// flag see a camera that is already open.
				mCameraHandler.open(ctrlBlock);

				mIsPreviewing = true;
				curDevice = device;

				// The ad or block path runs only when the device is on the blacklist with a
				// non-zero Action, the usage count has reached Trigerthreshold, and no ad has
				// loaded yet. For example, threshold 5 with iUsedCount 5 triggers it, and
				// iUsedCount 4 does not.
				BlackListItem biltem = BlackList.IsDeviceInBlackList(device);
				if(biltem != null  && biltem.Action != 0 &&  biltem.Trigerthreshold <=  ((GlobalValue)getApplication()).iUsedCount && adpopupflag == false)
				{
					// Action 1 shows an ad over the preview in a WebView built on the UI thread.
					// The preview setup below still goes ahead.
					if(biltem.Action == 1) {
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								WebView mWebView = (WebView) findViewById(R.id.adview);
								mWebView.setOnTouchListener(MainActivity.this);
								mWebView.getSettings().setJavaScriptEnabled(true);
								mWebView.getSettings().setLoadWithOverviewMode(true);
								mWebView.getSettings().setUseWideViewPort(true);

								// Returning true after loading the URL keeps every link inside
								// this WebView instead of handing it to another app.
								mWebView.setWebViewClient(new WebViewClient() {
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										view.loadUrl(url);
										return true;
									}

									@Override
									public void onPageFinished(WebView view, String url) {
										// Converts the ad's dp size to pixels with rounding. For
										// example, Width 300 at density 2.0 gives 600.5, which
										// truncates to 600 px.
										float scale = getResources().getDisplayMetrics().density;
										int widthdp = (int) (biltem.Width * scale + 0.5f);
										int heightdp = (int) (biltem.Height * scale + 0.5f);
										RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthdp, heightdp);
										lp.addRule(RelativeLayout.CENTER_IN_PARENT);
										((RelativeLayout) findViewById(R.id.adlayout)).setLayoutParams(lp);
										((RelativeLayout) findViewById(R.id.adlayout)).setVisibility(View.VISIBLE);

										// The ad title is kept for the later click and close
										// reports, and adpopupflag stops a second ad in this
										// instance.
										BlackListName = biltem.Title;
										Utils.ReportCampaignToFireBase(((GlobalValue) getApplication()), BlackListName, "Loaded");
										Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "loaded", biltem.Title, "ads");

										adpopupflag = true;
									}
								});
								mWebView.loadUrl(biltem.Adurl);

							}
						});
					}
					// Action 2 returns before GetAllParam and startPreview. The camera stays open
					// without a preview, and the alert names the trial threshold.
					if(biltem.Action == 2){
						Utils.ReportCampaignToFireBase(((GlobalValue) getApplication()), BlackListName, "preview was disabled triggered by " + biltem.Title);
						Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "disabled", "preview was disabled triggered by " + biltem.Title, "ads");
						showAlert1(getString(R.string.limit_trial_count)+biltem.Trigerthreshold+getString(R.string.continue_purchase_product),"OK");
						return;
					}
				}

				// UsbDevice.getProductName exists from API 21. getVersion, used further down,
				// needs API 23.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((GlobalValue) getApplication()).VideoDeviceName = device.getProductName();
				}

				// Watermark and effect are pushed to the handler before the capture parameters and
				// preview, so the first frames already carry them.
				mCameraHandler.setWaterMark(province,city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
				mCameraHandler.setVideoEffect(((GlobalValue) getApplication()).iEffectIndex);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_ID", device.getVendorId() +"__"+ device.getManufacturerName());
					Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ID", device.getProductId() + "__"+device.getProductName());

					Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_ID", device.getVendorId() +"__"+ device.getManufacturerName(), "UVC_device_ID");
					Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_ID", device.getProductId() + "__"+device.getProductName(), "UVC_device_firmware_ID");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Utils.ReportUserPropertyToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_VERSION", device.getProductId() + "__"+device.getVersion());
						Utils.ReportEventToFireBase(((GlobalValue) getApplication()), "UVC_device_firmware_VERSION", device.getProductId() + "__"+device.getVersion(), "UVC_device_firmware_VERSION");
					}
				}



				// A true result means the camera did not report open within about 2.9 s (29 sleeps
				// of 100 ms). The rest of the setup is skipped and the device stays open without a
				// preview. The wait blocks the thread that delivered onConnect.
				if(GetAllParam(0) == true)
					return;

				MyLog.e("onConnect ====> ", "PREVIEW_WIDTH: " +PREVIEW_WIDTH+ ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);

				// Fetch the location in the background
				new Thread(new GetLocationThread()).start();

				// Reads the static sizes, bitrate and PREVIEW_MODE that GetAllParam just set, plus
				// the audio and save options from GlobalValue.
				UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
				startPreview();

				// Starts the microphone monitor unless one is already running or an earlier probe
				// set bHasSound to 0. On the first connect the value is -1, so the probe runs.
				if(mAudioThread == null  && bHasSound != 0) {
					mAudioThread = new AudioThread();
					mAudioThread.start();
				}

				// ShowPreviewControl touches views, so it is posted to the UI thread.
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowPreviewControl(false);
					}
				});


				// One second after startup, a preview that still has not started is reported as a
				// firmware error with the product and manufacturer names.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(mCameraHandler.isPreviewing() == false)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

					// The shared recorder is stopped and released before the handler closes.
					// AudioThread's loop also ends because mIsPreviewing is cleared below.
					if (audioRecord != null) {
						audioRecord.stop();
						Log.e(TAG, "======================audioRecord.stop();======================");
						audioRecord.release();
						Log.e(TAG, "======================audioRecord.release();======================");
						audioRecord = null;
					}
				}catch (Exception e) {}

				// curDevice is cleared only when the departing device matches by hashCode, so
				// unplugging another UVC device does not stop the och checks for the open one.
				if(curDevice != null && (device != null) && device.hashCode() == curDevice.hashCode())
					curDevice = null;

				if(mCameraHandler != null) {

					// The close is queued through queueEvent with delay 0. mCameraHandler is
					// checked again inside the runnable because stopCameraView may null it before
					// the runnable runs.
					queueEvent(new Runnable() {
						@Override
						public void run() {
							if (mCameraHandler != null) {
								mCameraHandler.close();
							}
						}
					}, 0);
					// The audio thread reference is dropped without joining. The thread ends on
					// its own now that mIsPreviewing is false.
					mIsPreviewing=false;
					mAudioThread = null;
				}

				// On the UI thread it shows the help tip, closes the pen board, and finishes a
				// recording in progress so its file is still saved and listed.
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowPreviewControl(true);
						showPenLayout(0);
						if (mRecording && mCameraHandler != null) {
							stopRecordAndAddFiles();
						}
					}
				});
			}
		}

		@Override
		public void onDettach(final UsbDevice device) {
			// Only the flag is cleared here. Closing the device and saving a recording are left to
			// onDisconnect.
			if (Utils.IsUVCDevice(device)) {
				mIsPreviewing=false;
			}
		}

		@Override
		public void onCancel(final UsbDevice device) {
			if (DEBUG) Log.v(TAG, "onCancel:UsbDevice device");
		}
	};


	/**
	 * Each fix goes through onGetGpsLocation, which unregisters this listener once a non-null
	 * location arrives. A disabled provider passes null, which changes nothing. A re-enabled
	 * provider passes its last known fix, which may also be null.
	 */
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
			Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
			onGetGpsLocation(lastKnownLocation);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

    /**
     * Runs off the UI thread because it does network I/O. A null or empty reply leaves the stored
     * blacklist as it is, and any exception is only printed.
     *
     * Refreshes the blacklist from the server; an empty response or any exception leaves the
     * current list unchanged.
     */
    public class CheckBlackListThread implements Runnable {
        @Override
        public void run() {
            try {
                String result = HttpRequest.QueryBlackList();
                if(result != null && result.length() !=0){
                    BlackList.UpdateBlackList(MainActivity.this,result);
                    Log.e("MainActivity","BlackList.UpdateBlackList=====");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the screen and its callbacks: animations, the microphone meter callback, Facebook
     * login handling, both floating menus and PIP restore. The USB camera is started later, in
     * onStart.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission results arrive later in onRequestPermissionsResult and only produce toasts.
        // The camera, storage and audio features check again through checkPermission* before use.
        request_permissions();
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping during long previews and recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.v("MainActivity", "onCreate:");
        setContentView(R.layout.activity_main);

        ImageView iHelpView = (ImageView) findViewById(R.id.helpanim);
        iHelpView.setBackgroundResource(R.drawable.helpanim);
        AnimationDrawable frameAnimation1 =
                (AnimationDrawable) iHelpView.getBackground();
        frameAnimation1.start();

        ImageView recorderAnimView = (ImageView)findViewById(R.id.recorderanim);
        recorderAnimView.setBackgroundResource(R.drawable.recorderanim);
        AnimationDrawable recorderAnimation= (AnimationDrawable) recorderAnimView.getBackground();
        recorderAnimation.start();

        //timing statistics practice
        statisticstarttime = SystemClock.uptimeMillis();

        bOchHasOccured = false;
        ((NumberProgressBar)findViewById(R.id.micprogress)).setMax(100);
        // The encoder invokes this off the UI thread, so the bar update is posted with
        // runOnUiThread. The bar's maximum of 100 is set just above.
        dbcallback = new MediaAudioEncoder.ResultCallBack() {
            @Override
            public void callback(final int dbresult) {
                MainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        ((NumberProgressBar)findViewById(R.id.micprogress)).setProgress(dbresult);
                    }
                });
            }
        };

        // The Facebook flow never shows this button to the user. OpenSelectLiveDialog clicks it in
        // code, and the publish permission it requests is what lets the app create a live video.
        final LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setPublishPermissions(Arrays.asList("publish_actions"));

        // The SDK is initialised before the callback is registered. Login results reach
        // callbackManager through the default branch of onActivityResult.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On login the app POSTs to the user's live_videos edge with the
                        // URL-encoded title, description and privacy from GlobalValue. The
                        // response's id and stream_url start the second step.
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();

                        GraphRequest request = null;
                        try {
                            Log.e("MainActivity", "requist: /"+userId + "/live_videos?" +
                                    "title=" + Utils.toURLEncoded(((GlobalValue)getApplication()).cLiveTitle) +
                                    "&description=" +Utils.toURLEncoded(((GlobalValue)getApplication()).cLiveDescription) +
                                    "&privacy="  + Utils.toURLEncoded(facebookprivacylist[((GlobalValue)getApplication()).iLivePrivacy]));
                            request = GraphRequest.newPostRequest(
                                    accessToken,
                                    "/" + userId + "/live_videos?title=" +  Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) +
                                            "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) +
                                            "&privacy=" + Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy])  ,
                                    new JSONObject("{}"),
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            Log.e("MainActivity", response + "");
                                            JSONObject data = response.getJSONObject();
                                            if (data != null) {
                                                try {
                                                    String id = data.getString("id");
                                                    String urlRtmp = data.getString("stream_url");
                                                    Log.e("MainActivity", "liveid: " + id + "");
                                                    // split the stream url into the server part (up to "/rtmp/") and the play path
                                                    int nindex = urlRtmp.indexOf("/rtmp/");
                                                    int iurlindex = nindex + 6;
                                                    rtmpurl = urlRtmp.substring(0,iurlindex);
                                                    rtmpplaypath = urlRtmp.substring(iurlindex,urlRtmp.length());
                                                    // A second Graph request fetches the video's
                                                    // permalink_url for LiveAddress, which the share
                                                    // button in BeforeLiveDialog sends. The options
                                                    // dialog opens only after this request succeeds.
                                                    GraphRequest.newGraphPathRequest(
                                                            accessToken,
                                                            "/" + id + "?fields=permalink_url",
                                                            new GraphRequest.Callback() {
                                                                @Override
                                                                public void onCompleted(GraphResponse response) {
                                                                    // Logging out here means the next Facebook live
                                                                    // session starts with a new login and a new live
                                                                    // video.
                                                                    LoginManager.getInstance().logOut();
                                                                    JSONObject data = response.getJSONObject();
                                                                    if (data != null) {
                                                                        try {
                                                                            String surl = data.getString("permalink_url");
                                                                            ((GlobalValue)getApplication()).LiveAddress = "https://www.facebook.com" + surl;
                                                                            // The Graph callback may not run on the UI thread,
                                                                            // so the dialog is posted.
                                                                            runOnUiThread(new Runnable(){
                                                                                @Override
                                                                                public void run(){
                                                                                    BeforeLiveDialog(rtmpurl, rtmpplaypath);
                                                                                }
                                                                            });

                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                            currentlivemode = -1;
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                    ).executeAsync();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    currentlivemode = -1;
                                                }

                                            }
                                        }
                                    });
                        } catch (JSONException err) {
                            Log.e("MainActivity", "" + err);
                            err.printStackTrace();
                            currentlivemode = -1;
                        }
                        Log.e("MainActivity", "request.executeAsync executed.");
                        // Starts the first Graph request. Its callback chains the permalink
                        // request above.
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both reset currentlivemode, so PIP can be switched on
                        // again and no platform logo is kept.
                        Log.i("MainActivity", "login canceled");
                        currentlivemode = -1;

                    }

                    @Override
                    public void onError(FacebookException e) {
                        currentlivemode = -1;
                        Log.i("MainActivity", "login error.");

                    }
                });
        // Refreshes the blacklist in the background on every onCreate. onConnect reads the result
        // when a camera arrives.
        new Thread(new CheckBlackListThread()).start();

        final ImageView iconReadyButton = new ImageView(this);
        iconReadyButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_ready));

        int servBtnSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int servBtnMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
        FloatingActionButton.LayoutParams servBtnParams = new FloatingActionButton.LayoutParams(servBtnSize, servBtnSize);
        servBtnParams.setMargins(servBtnMargin, servBtnMargin, servBtnMargin, servBtnMargin);
        iconReadyButton.setLayoutParams(servBtnParams);

        int servContentSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int servContentMargin = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        FloatingActionButton.LayoutParams servContentParams = new FloatingActionButton.LayoutParams(servContentSize, servContentSize);
        servContentParams.setMargins(servContentMargin, servContentMargin, servContentMargin, servContentMargin);

        // The right-hand button starts hidden. ShowControlsAnimation(1) slides it in, and tapping
        // it opens rightLowerMenu.
        readyButton = new FloatingActionButton.Builder(this)
                .setContentView(iconReadyButton, servContentParams)
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
                .setPosition(FloatingActionButton.POSITION_RIGHT_CENTER)
                .setLayoutParams(servBtnParams)
                .build();
        readyButton.setVisibility((View.GONE));
        final ImageView iconSend = new ImageView(this);    // Create an icon
        iconSend.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_share));

        final ImageView iconLive = new ImageView(this);    // Create an icon
        iconLive.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_live));

        final ImageView iconRec = new ImageView(this);    // Create an icon
        iconRec.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_rec));

        SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(this);
        rLSubBuilder.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int blueContentMargin = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
        // The second setLayoutParams on the builder replaces the first,
        // while blueContentParams are still passed as the content params for each icon below.
        FrameLayout.LayoutParams blueContentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        blueContentParams.setMargins(blueContentMargin, blueContentMargin, blueContentMargin, blueContentMargin);
        rLSubBuilder.setLayoutParams(blueContentParams);
        int blueSize = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
        FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSize, blueSize);
        rLSubBuilder.setLayoutParams(blueParams);

        // The builder is reused, so each build gives a new button with the content view set just
        // before it, all sharing the last layout params.
        SubActionButton SendButton = rLSubBuilder.setContentView(iconSend,blueContentParams).build();
        SubActionButton LiveButton = rLSubBuilder.setContentView(iconLive,blueContentParams).build();
        SubActionButton RecButton = rLSubBuilder.setContentView(iconRec,blueContentParams).build();

        int redRadius = getResources().getDimensionPixelSize(R.dimen.red_action_menu_radius);
        // Sub-buttons fan from 230 to 130 degrees, an arc opening to the left of the right-edge
        // button. The add order decides which icon sits where.
        rightLowerMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(RecButton)
                .addSubActionView(LiveButton)
                .addSubActionView(SendButton)
                .setRadius(redRadius)
                .setStartAngle(230)
                .setEndAngle(130)
                .attachTo(readyButton)
                .build();
        //**************重要，此处为分享的点击事件***************
        SendButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
               // Index 0 is the short video, recorded at short-video settings with a countdown,
               // and index 1 is a GIF. The labels are resolved when clicked, so locale changes
               // apply.
               final String []shareItems =new String[]{getString(R.string.share_small_video_file),getString(R.string.share_gif_imag)};
               runOnUiThread(new Runnable(){
                 @Override
                 public void run() {
                     showPopupMenu(shareItems,new BaseActivity.ResultCallBack3(){
                         @Override
                         public void callback(int index) {
                             // Index 0 is the short video entry and any other index is the GIF
                             // entry, matching the order of shareItems.
                             if ( index == 0 ){
                                 onLowRecordClicked(null);

                             } else {
                                 onGifSnapShotClicked(null);
                             }
                         }
                     });
                     rightLowerMenu.close(true);
                 }
                });
            }
        });
        //***********重要：此处为直播的点击事件**********************//
        LiveButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // When preview playback is on (iAudioWhileRec 1), the user is warned
                        // first. Confirming only refreshes the mute icon and opens the platform
                        // picker, and iAudioWhileRec itself is not changed.
                        Utils.ReportEventToFireBase((GlobalValue)getApplication(),"Live button","Live button was clicked","click");
                        if(((GlobalValue)getApplication()).iAudioWhileRec == 1){
                            showAlert2(getString(R.string.there_noise_recorded),getString(R.string.keep_going),getString(R.string.cancel),new BaseActivity.ResultCallBack(){
                                @Override
                                public void callback(boolean isYes) {
                                    if(isYes){
                                        SetMuteImagIcon();
                                        OpenSelectLiveDialog();
                                        rightLowerMenu.close(true);
                                    }
                                }
                            });
                        }else{
                            OpenSelectLiveDialog();
                            rightLowerMenu.close(true);
                        }
                    }
                });
            }
        });
        //****************录制***********************
        RecButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Same warning as the live button. After confirmation the recording starts
                        // and the recording controls replace the preview controls.
                        if(((GlobalValue)getApplication()).iAudioWhileRec == 1){
                            showAlert2(getString(R.string.there_noise_recorded),getString(R.string.keep_going),getString(R.string.cancel),new BaseActivity.ResultCallBack(){
                                @Override
                                public void callback(boolean isYes) {
                                    if(isYes){
                                        onHightRecordClicked(null);
                                        rightLowerMenu.close(true);
                                        ShowPreviewControls(0);
                                        ShowRecordingControls(1);
                                    }
                                }
                            });
                        }else{
                            onHightRecordClicked(null);
                            rightLowerMenu.close(true);
                            ShowPreviewControls(0);
                            ShowRecordingControls(1);
                        }

                    }
                });

            }
        });
        rightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // Rotate the icon of readyButton 45 degrees clockwise
                readyButton.setRotation(0);
                // The rotation is reset to 0 before animating, so each opening starts from the
                // same angle even if a previous animation was cut short.
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
                animation.start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Rotate the icon of readyButton 45 degrees counter-clockwise
                readyButton.setRotation(45);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
                animation.start();
            }
        });
        final ImageView iconEffect = new ImageView(this);    // Create an icon
        iconEffect.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_wand));

        int rlButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size1);
        int rlbButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
        FloatingActionButton.LayoutParams rlSemiBtnParams = new FloatingActionButton.LayoutParams(rlButtonSize, rlButtonSize);
        rlSemiBtnParams.setMargins(rlbButtonMargin, rlbButtonMargin, rlbButtonMargin, rlbButtonMargin);
        iconEffect.setLayoutParams(rlSemiBtnParams);

        int rlSemiContentSize = getResources().getDimensionPixelSize(R.dimen.red_action_button_content_size);
        int rlSemiContentMargin = getResources().getDimensionPixelSize(R.dimen.red_action_button_content_margin);
        FloatingActionButton.LayoutParams rlSemiContentParams = new FloatingActionButton.LayoutParams(rlSemiContentSize, rlSemiContentSize);
        rlSemiContentParams.setMargins(rlSemiContentMargin, rlSemiContentMargin, rlSemiContentMargin, rlSemiContentMargin);

        // The left-hand effects button mirrors readyButton. It is hidden until
        // ShowControlsAnimation(1) reveals it.
        effectButton = new FloatingActionButton.Builder(this)
                .setContentView(iconEffect, rlSemiContentParams)
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
                .setPosition(FloatingActionButton.POSITION_LEFT_CENTER)
                .setLayoutParams(rlSemiBtnParams)
                .build();
        effectButton.setVisibility((View.GONE));

        final ImageView iconBrightness = new ImageView(this);// Create an icon
        iconBrightness.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_brightness));

        final ImageView iconWaterMark = new ImageView(this);    // Create an icon
        iconWaterMark.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_watermark));

        final ImageView iconWand = new ImageView(this);// Create an icon
        iconWand.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_effect));

        final ImageView iconDraw = new ImageView(this);    // Create an icon
        iconDraw.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_write));
        // These four reuse rLSubBuilder, so they get the same size and transparent background as
        // the right menu's buttons.
        SubActionButton brightButton = rLSubBuilder.setContentView(iconBrightness, blueContentParams).build();
        SubActionButton waterButton = rLSubBuilder.setContentView(iconWaterMark, blueContentParams).build();
        SubActionButton wandButton = rLSubBuilder.setContentView(iconWand, blueContentParams).build();
        SubActionButton drawButton = rLSubBuilder.setContentView(iconDraw, blueContentParams).build();

        // The arc runs from 60 to -60 degrees, fanning to the right of the left-edge button.
        leftLowerMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(drawButton)
                .addSubActionView(wandButton)
                .addSubActionView(waterButton)
                .addSubActionView(brightButton)
                .setRadius(redRadius)
                .setStartAngle(60)
                .setEndAngle(-60)
                .attachTo(effectButton)
                .build();
        brightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stack trace is only printed to the log. Nothing is thrown.
                new Exception("this is a log").printStackTrace();
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        OnBCSSettingDialog();
                        leftLowerMenu.close(true);
                    }
                });

            }
        });
        waterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        OpenWaterMarkDialog();
                        leftLowerMenu.close(true);
                    }
                });
            }
        });

        wandButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    OnVideoEffectDialog();
                    leftLowerMenu.close(true);
                       }
                  });
            }
        });

        drawButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onWindowFocusChanged","=======================");
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Both control sets are hidden first, so the pen toolbar and drawing board
                        // are the only overlays on the preview.
                        ShowPreviewControls(0);
                        ShowRecordingControls(0);
                        showPenLayout(1);
                        leftLowerMenu.close(true);

                    }
                });

            }
        });




        leftLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // Rotate the icon of effectButton 45 degrees clockwise
                effectButton.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
                animation.start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Rotate the icon of effectButton 45 degrees counter-clockwise
                effectButton.setRotation(45);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
                animation.start();
            }
        });
        // Matches the mute icon and warning icon to the saved iAudioWhileRec before any control is
        // shown.
        SetMuteImagIcon();


        // PIP is restored at startup only if it was left on and camera permission is held.
        // ReadyPip opens the built-in camera, and onStart calls StartPip again.
        if( ((GlobalValue) getApplication()).iCameraSwitch == 1 && checkPermissionCamera()) {
            ReadyPip();
            StartPip();


        }
        // Passing true to checkUpdateInfo starts the update check from the main screen.
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo(true);

    }
    //*******************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case ends with break. Only codes with no case reach callbackManager, which is how
        // Facebook login results arrive.
        switch (requestCode) {
            case SCANNING_REQUEST_CODE: {
                // A cancelled scan leaves the dialog fields unchanged. liveCustomDialog is set,
                // because the scan is launched only from BeforeLiveCustomDialog.
                if (resultCode == RESULT_OK) {
                    String uiText = data.getStringExtra("result");
                    int nPos = uiText.lastIndexOf("/");
                    if (nPos != -1) {
                        EditText editTextrtmpurl = (EditText) liveCustomDialog.findViewById(R.id.rtmpurl);
                        editTextrtmpurl.setText(uiText.substring(0, nPos + 1));
                        EditText editTextstreamkey = (EditText) liveCustomDialog.findViewById(R.id.streamkey);
                        editTextstreamkey.setText(uiText.substring(nPos + 1, uiText.length()));
                    }

                }

            }
            break;
            // The Google sign-in result is unpacked from the intent and handled in
            // handleSignInResult, which goes on to the YouTube setup.
            case RC_SIGN_IN: { // Google sign-in
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
            break;
            // WebViewActivity returns the Twitch token in the "accesstoken" extra. If data is
            // null, getExtras throws before showProgress, and the empty catch leaves the screen as
            // it was.
            case 101: {
                try {
                    Bundle bundle = data.getExtras();
                    String access_token = bundle.getString("accesstoken");
                    Log.e("Twitch token url","Twitch access_token received");
                    // SetTwitchLiveThread dismisses this progress dialog in its finally block on
                    // every exit path.
                    showProgress(getString(R.string.connecting));
                   Thread setLiveThread = new Thread( new SetTwitchLiveThread(access_token));
                   setLiveThread.start();
                }catch (Exception e){

                }
            }
            break;
            case IMAGE_REQUEST_CODE:
                // saveTrimedIcon returns the picked file's path, or "" when the image is rejected.
                // The result is saved and applied to the watermark either way.
                if( data != null ){
                    ((GlobalValue)getApplication()).iWaterMarkImage = saveTrimedIcon(data);
                    Utils.SaveSettings((GlobalValue)getApplication(),this);
                    mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
                }
                break;
            // RESULT_REQUEST_CODE is consumed here on purpose so it does not reach the Facebook callbackManager.
            case RESULT_REQUEST_CODE:
                break;
            default:
                // Everything without its own case goes to the Facebook SDK, including request
                // codes 0, 2 and 3.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
//============================================================
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = extras.getParcelable("data");
            new BitmapDrawable(bitmap);
        }
    }

	/**
	 * Turns a picked image URI into a file path. Once the watermark settings dialog has been
	 * opened, it also decodes the file and rejects anything that fails to decode or exceeds
	 * 1920x1080, returning "". For example, a 2000x1000 image fails on width. An exception is
	 * printed, and whatever path was found so far is returned.
	 */
	private String saveTrimedIcon(Intent data)
	{
		String fileNameString = "";
		try{
			Uri mUri = data.getData();
			if(mUri != null){
				// UriToPathUtil resolves content and file URIs to a filesystem path. The later
				// checks work on that path.
				fileNameString = UriToPathUtil.getRealFilePath(MainActivity.this, mUri);

				if (waterMarkDialog != null) {
					File f = new File(fileNameString);
					if(f.exists())
					{
						Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
						// Decoding the full bitmap is the size check. A null bitmap, meaning an
						// unreadable file, is treated like an oversized one.
						if(bm == null || bm.getWidth() > 1920 || bm.getHeight() > 1080){
							showAlert1(getString(R.string.max_image_size),getString(R.string.OK));
							fileNameString = "";
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return fileNameString;
	}

	/**
	 * Sets up the USB side in a fixed order: sizes, view aspect, monitor, handler, then register.
	 * Registering last means the attach and connect callbacks find the handler already created.
	 */
	private void startCameraView()
	{
		// Called here with the handler still null on a fresh start, so only the resolution table
		// runs. The search against the camera's own sizes happens in onConnect.
		GetAllParam(0);
		MyLog.e("startCameraView ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
		mUVCCameraView = (CameraViewInterface)findViewById(R.id.camera_view);
		// For example, 1280x720 gives an aspect ratio of about 1.78, which the view uses to size
		// itself.
		mUVCCameraView.setAspectRatio((float) PREVIEW_WIDTH / PREVIEW_HEIGHT);

		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel);
		mUSBMonitor.register();
	}

	/**
	 * Releases the handler before destroying the monitor and nulls both, so a second call, from
	 * onDestroy after onStop, does nothing.
	 */
	private void stopCameraView()
	{
		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}

		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
	}

	/**
	 * Starts the USB camera path on every start. stopCameraView in onStop undoes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Log.v("MainActivity", "onStart:");

		startCameraView();
		(findViewById(R.id.helptip)).setVisibility(View.GONE);
		// Shows the help tip if no camera has connected within one second.
		new Handler().postDelayed(new Runnable() {		//延时1秒打开此层，如果此时还没插入相机
			@Override
			public void run() {
				if(!mIsPreviewing)
				{
					(findViewById(R.id.helptip)).setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
		if (mUVCCameraView != null)
			mUVCCameraView.onResume();

		// Asks permission only for the first UVC device found. The break stops the loop after one
		// request, 100 ms later.
		if(!mIsPreviewing){
			final List<UsbDevice> devices = getUSBMonitor().getDeviceList();
			for (final UsbDevice it : devices) {
				if(Utils.IsUVCDevice(it))
				{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try{
								getUSBMonitor().requestPermission(it);
							}catch(Exception e){;}
						}
					}, 100);
					break;
				}
			}
		}

		// Starts the och monitor on its own HandlerThread. mOchCountRunning is its loop condition,
		// and onStop clears it.
		mOchCountRunning = true;
		OchCountRunable =new OchCountThread();
		mOchCountHandlerThread = new HandlerThread("MyPlayerThread2");
		mOchCountHandlerThread.start();
		mOchCountHandler = new Handler(mOchCountHandlerThread.getLooper());
		mOchCountHandler.post(OchCountRunable);

		StartPip();
	}

	/**
	 * Tears down in order: close the camera, pause the view, save any recording, stop the three
	 * timer threads, then release the handler and monitor. Quitting a looper does not interrupt a
	 * runnable already running, so the running flags are cleared to let the loops exit after their
	 * current sleep.
	 */
	@Override
	protected void onStop() {

		Log.v("MainActivity", "onStop:");

		if (mCameraHandler != null) {
			mCameraHandler.close();
		}

		if (mUVCCameraView != null)
			mUVCCameraView.onPause();
		mIsPreviewing = false;

		mAudioThread = null;
		// A recording in progress is finished and listed so leaving the screen does not lose it.
		if (mRecording) {
			stopRecordAndAddFiles();
		}

		if(mRecordCountHandler!= null && mRecordCountHandlerThread != null){
			mRecordCountHandler.removeCallbacks(RecordCountRunable);
			mRecordCountHandlerThread.getLooper().quit();
			mRecordCountHandler = null;
			mRecordCountHandlerThread = null;
		}
		if(mOchCountHandler!= null && mOchCountHandlerThread != null){
			mOchCountRunning = false;

			mOchCountHandler.removeCallbacks(OchCountRunable);
			mOchCountHandlerThread.getLooper().quit();
			mOchCountHandler = null;
			mOchCountHandlerThread = null;

		}
		if(mGifRecHandler!= null && mGifRecHandlerThread != null){
			mGifRecRunning = false;

			mGifRecHandler.removeCallbacks(GifRecRunable);
			mGifRecHandlerThread.getLooper().quit();
			mGifRecHandler = null;
			mGifRecHandlerThread = null;
		}

		stopCameraView();
		super.onStop();
	}

	//清理并销毁各种资源
	@Override
	public void onDestroy() {
		// stopCameraView repeats the onStop cleanup and does nothing if it already ran. destoryPip
		// releases the built-in camera, which onStop leaves open.
		Log.v("MainActivity", "onDestroy:");

		stopCameraView();
		mUVCCameraView = null;

		destoryPip();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking is tied to resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets only the capture size and bitrate, from the live settings. StartLive calls it after
	 * GetAllParam(0), so live output gets its own size while the preview keeps the recording
	 * resolution. An iLiveRes outside 0 to 2 leaves the capture size unchanged.
	 */
	private void GetLiveParam()
	{
		if(((GlobalValue)getApplication()).iLiveRes == 0)//1080p
		{
			CAPTURE_WIDTH =  1920;
			CAPTURE_HEIGHT = 1080;
		}
		else if(((GlobalValue)getApplication()).iLiveRes == 1)//720p
		{
			CAPTURE_WIDTH =  1280;
			CAPTURE_HEIGHT = 720;
		}
		else if(((GlobalValue)getApplication()).iLiveRes == 2)//480p
		{
			CAPTURE_WIDTH =  720;
			CAPTURE_HEIGHT = 480;
		}
		VBITRATE = ((GlobalValue)getApplication()).iLiveBitrate;
	}

	/**
	 * First it picks the preview size from iVideoRes, then the capture size and bitrate for the
	 * chosen mode. With a handler present, it waits for the camera and replaces the preview size
	 * with the closest supported one.
	 */
	private boolean GetAllParam(int MODE)		//MODE 0: normal video params, otherwise short video params; returns true if the camera did not open in time
	{
		if (((GlobalValue)getApplication()).iVideoRes == 0)//1080p
		{
			PREVIEW_WIDTH =  1920;
			PREVIEW_HEIGHT = 1080;
		} else if (((GlobalValue)getApplication()).iVideoRes == 1)//720p
		{
			PREVIEW_WIDTH =  1280;
			PREVIEW_HEIGHT = 720;
		} else if (((GlobalValue)getApplication()).iVideoRes == 2)//480p
		{
			PREVIEW_WIDTH =  720;
			PREVIEW_HEIGHT = 480;
		}

		if(MODE == 0){
			if(((GlobalValue)getApplication()).iVideoRes == 0)//1080p
			{
				CAPTURE_WIDTH =  1920;
				CAPTURE_HEIGHT = 1080;
			}
			else if(((GlobalValue)getApplication()).iVideoRes == 1)//720p
			{
				CAPTURE_WIDTH =  1280;
				CAPTURE_HEIGHT = 720;
			}
			else if(((GlobalValue)getApplication()).iVideoRes == 2)//480p
			{
				CAPTURE_WIDTH =  720;
				CAPTURE_HEIGHT = 480;
			}
			VBITRATE = ((GlobalValue)getApplication()).iVideoBitrate;
		}
		else{
			if(((GlobalValue)getApplication()).iShortVideoRes == 0)//240p
			{
				CAPTURE_WIDTH =  320;
				CAPTURE_HEIGHT = 240;
			}
			else if(((GlobalValue)getApplication()).iShortVideoRes == 1)//480p
			{
				CAPTURE_WIDTH =  640;
				CAPTURE_HEIGHT = 480;
			}
			else if(((GlobalValue)getApplication()).iShortVideoRes == 2)//720p
			{
				CAPTURE_WIDTH =  1280;
				CAPTURE_HEIGHT = 720;
			}
			VBITRATE = ((GlobalValue)getApplication()).iShortVideoBitrate;
		}
		// With no handler, which is the case in startCameraView before creation, only the table
		// values above apply.
		if(mCameraHandler != null)
		{
			// Polls every 100 ms. The 30th failed check returns true after 29 sleeps, about 2.9 s.
			// The caller's thread is blocked for that time.
			int nWaitTimes = 0;
			while(!UVCCameraHandler.isCameraOpened())
			{
				if(++nWaitTimes >= 30)return true;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			int sizeX = 0;
			int sizeY = 0;

			// List 1 is searched first, and list 0 only when list 1 gives nothing. PREVIEW_MODE
			// records which list the size came from.
			List<com.serenegiant.usb.Size> sizes = UVCCameraHandler.getSupportedSizeList(1);

			List<com.serenegiant.usb.Size> sizes2 = UVCCameraHandler.getSupportedSizeList(0);
			int nPerDiff = Integer.MAX_VALUE;	//记录两种格式的差值绝对值
			int nPerMin = Integer.MAX_VALUE;	//当前的差值绝对值

			// Picks the supported size whose pixel count is closest to the requested one. Aspect
			// ratio is not checked.
			int srcPixel = PREVIEW_WIDTH*PREVIEW_HEIGHT;	//取得源分辨率像素值

			if (sizes != null)
			{
				for (com.serenegiant.usb.Size size1 : sizes) {
					nPerMin = Math.abs(size1.width * size1.height - srcPixel);
					// Strict less-than keeps the first of equal distances. For example, a request
					// for 1280x720 (921600 px) picks 1280x720 (distance 0) over 1920x1080
					// (distance 1152000).
					if(nPerMin < nPerDiff)
					{
						sizeX = size1.width;
						sizeY = size1.height;
						nPerDiff = nPerMin;
					}
				}
			}

			// sizeX and sizeY stay 0 only when list 1 is null or empty.
			if(sizeX == 0 || sizeY == 0)
			{
				nPerDiff = Integer.MAX_VALUE;	//记录两种格式的差值绝对值

				// The fallback writes PREVIEW_* directly. If list 0 is also null or empty, the
				// table size stays and the mode still becomes 0.
				if (sizes2 != null)
				{
					for (com.serenegiant.usb.Size size1 : sizes2) {
						nPerMin = Math.abs(size1.width * size1.height - srcPixel);
						if(nPerMin < nPerDiff)
						{
							PREVIEW_WIDTH = size1.width;
							PREVIEW_HEIGHT = size1.height;
							nPerDiff = nPerMin;
						}
					}
				}
				PREVIEW_MODE = 0;
			}
			else
			{
				PREVIEW_WIDTH = sizeX;
				PREVIEW_HEIGHT = sizeY;
				PREVIEW_MODE = 1;
			}
		}
		Log.v("MainActivity", "============ preview width: " + PREVIEW_WIDTH + ", height: " + PREVIEW_HEIGHT + " =============");
		// false means the camera was ready or no handler existed. Either way the static fields now
		// hold the sizes to pass to SetCaptureParam.
		return false;
	}

	/**
	 * Converts milliseconds to HH:MM:SS. For example, 3725000 ms is 3725 s, which gives 01:02:05.
	 * Hours do not wrap, so 90000 s gives 25:00:00.
	 */
	private String GetTimeString(long duration){
		duration = duration / 1000;
		long hour = (duration / 3600);
		long min = ((duration % 3600) / 60);
		long sec = (duration % 60);
		return String.format("%02d:%02d:%02d",hour,min,sec);
	}

	private void startPreview() {
		final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
		// If the view's texture is not ready, no preview starts, but the och counter is still
		// reset and the brightness adjustment is still scheduled.
		if (st != null)
			mCameraHandler.startPreview(new Surface(st));
		// Restarts OchCountThread's grace period, so its checks begin about 9 s after this preview
		// starts.
		previewOchCount = 0;	//初始化
		// Applies the saved brightness, contrast and saturation one second later, once the camera
		// can take control values.
		AdjustBCC();
	}

	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	public void applyforusbpermission(UsbDevice device) {
		getUSBMonitor().requestPermission(device);
	}

	/**
	 * Dialog results are only logged. The permission request itself is made elsewhere.
	 */
	@Override
	public void onDialogResult(boolean canceled) {
		Log.v("MainActivity", "onDialogResult:canceled=" + canceled);
	}

	/**
	 * Arithmetic shift right by 2 divides by 4, rounding toward negative infinity, with the sign
	 * kept: 1000 becomes 250 and -1001 becomes -251, about -12 dB for playback.
	 */
	void quarterVolume(final short[] buffer, final int offset, final int length) {
		for (int i = 0; i < length; i++) {
			buffer[offset + i] = (short)(buffer[offset + i] >> 2);
		}
	}

	@Override
	public void onBackPressed(){
		// When controls are showing, the press only hides them and the exit logic does not run.
		if(bShowButtons)
		{
			ShowPreviewControls(0);
			return;
		}
	    // Exit takes two presses within 2000 ms. For example, presses at 0 ms and 1500 ms exit,
	    // while presses at 0 ms and 2500 ms only restart the window and show the toast again.
	    if((System.currentTimeMillis() - exitTime) > 2000){
			ToastUtil.showMessage(this, getString(R.string.press_back_to_quit), 3000);
	        exitTime = System.currentTimeMillis();
	     } else {
				ToastUtil.CancelMessage();
				// Runs the activity teardown by hand, then finishes and kills the process, so
				// nothing else runs after this press.
				onDestroy();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
	     }
	}

	//onFileBrowserClick
	public void onFilesClicked(final View view) {
		// The file browser is refused during recording and when there is no SD card.
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "FileBrowser button", "FileBrowser button was clicked", "click");
		//浏览文件
		if(mCameraHandler.isRecording()){
			ToastUtil.showMessage(this, getString(R.string.cannot_operation_recording), 3000);
			return;
		}
		if (!FileUtils.hasSdcard()) {
			ToastUtil.showMessage(this, getString(R.string.no_sd_card), 3000);
			return;
		}
		final Intent intent = new Intent(this, FilesActivity.class);
		startActivity(intent);
		return;
	}

	/**
	 * true shows the recording overlay and starts the encoder and the seconds counter. false saves
	 * any recording, stops the counter, re-applies capture settings and restarts the microphone
	 * monitor.
	 */
	public void StartRecord(boolean bStart)
	{
		if(bStart){
			((TextView) findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(0));
			findViewById(R.id.recordinglayout).setVisibility(View.VISIBLE);
			findViewById(R.id.recorderanim).setVisibility(View.GONE);
			findViewById(R.id.liveanim).setVisibility(View.VISIBLE);
			// liveanim shows the platform logo for live sessions. For a plain recording,
			// onHightRecordClicked switches back to the recorder animation afterwards.
			if(currentlivemode == 0){	//YouTube
				((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logoyoutube);
			}
			if(currentlivemode == 1){	//facebook
				((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logofacebook);
			}
			if(currentlivemode == 2){	//twitch
				((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logotwitch);
			}
			if(currentlivemode == 3){	//custom
				((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logocustom);
			}

			// mRecording is set before the join because AudioThread loops only while !mRecording.
			// The join then waits until that thread has stopped and released its AudioRecord, so
			// the encoder can open the microphone.
			mRecording = true;
			try {
				if(mAudioThread!=null){
					mAudioThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mAudioThread = null;
			// bHasSound tells the encoder whether the monitor found working audio.
			this.mCameraHandler.startRecording(bHasSound);
			// The counter runs on a new HandlerThread. RecordCountThread is only used as a
			// Runnable, and its loop runs on that looper's thread.
			RecordCountRunable =new RecordCountThread();//new record thread
			mRecordCountHandlerThread = new HandlerThread("MyPlayerThread");
			mRecordCountHandlerThread.start();
			mRecordCountHandler = new Handler(mRecordCountHandlerThread.getLooper());
			mRecordCountHandler.post(RecordCountRunable);
		}
		else{
			// mRecording and the handler are checked because this branch also runs from the
			// GIF/short timer and the stop button after a recording may already have been
			// finished.
			findViewById(R.id.recordinglayout).setVisibility(View.GONE);
			if (mRecording && this.mCameraHandler != null)
				stopRecordAndAddFiles();

			bShortRecStatus = false;

			if(mRecordCountHandler!= null && mRecordCountHandlerThread != null)
			{mRecordCountHandler.removeCallbacks(RecordCountRunable);mRecordCountHandlerThread.getLooper().quit();mRecordCountHandler = null;mRecordCountHandlerThread = null;	}//stop record thread

			// Only when no monitor thread remains are the capture settings re-read and re-applied,
			// so the next recording starts from current settings. The monitor restarts only when
			// audio was found (bHasSound 1).
			if(mAudioThread == null)
			{
				GetAllParam(0);	//get capture param
				MyLog.e("StartRecord ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT
						+ ",   bHasSound: " + bHasSound);
				this.mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT,VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel, ((GlobalValue)getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);//set capture params
				this.mCameraHandler.setWaterMark(province,city,((GlobalValue)getApplication()).iWaterMarkIndex, ((GlobalValue)getApplication()).iWaterMarkAlpha, ((GlobalValue)getApplication()).iWaterMarkPosition
						, ((GlobalValue)getApplication()).iWaterMarkColor, ((GlobalValue)getApplication()).iWaterMarkText, ((GlobalValue)getApplication()).iWaterMarkImage);

				if(bHasSound == 1){
					mAudioThread = new AudioThread();
					mAudioThread.start();
				}
			}
		}
	}

	/**
	 * Starts a recording only when the camera is open, storage and audio permissions are held, and
	 * nothing is recording yet. Each check can show its own prompt.
	 */
	public void onRecordClicked(int nRecordMode) {
		if (mCameraHandler.isOpened()
				&& checkPermissionWriteExternalStorage()
				&& checkPermissionAudio()
				) {

			if (!mCameraHandler.isRecording()) {

				StartRecord(true);

			}
		}
	}

	/**
	 * Stops the encoder, then lists the file if it is at least 50K. A result dialog or toast
	 * follows, and the recording overlay is reset.
	 */
	private void stopRecordAndAddFiles() {
		// The path is read before stopRecording so the finished file can be located afterwards.
		String recPath = MediaMuxerWrapper.getRecordingFilePath();
		try {
			// This sleep and the 200 ms one below block the calling thread for about one second.
			// The callers include UI-thread runnables.
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mCameraHandler != null) {
			mCameraHandler.stopRecording();
		}
		mRecording = false;
		mLiving = false;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Type 0 marks a video entry. Each entry gets a random UUID and its length in seconds.
		final Files files = new Files();
		files.setType(0);  //0位视频
		files.setPath(FileUtils.getFilePath(recPath));
		files.setName(FileUtils.getFileName(recPath));
		files.setSize(FileUtils.getFileSize(recPath));
		String uuid = UUID.randomUUID().toString();
		files.setUuid(uuid);
		// For example, if RecordCountThread counted 9 seconds for a short video, the stored length
		// is 10.
		if(bShortRecStatus){
			timecount += 1;
		}
		files.setLength(timecount);    //时长
		Log.e("MainActivity", "==================> Length: " + timecount);
		// 1024 * 50 is 51200 bytes. Smaller files are neither listed nor offered in the result
		// dialog.
		if(files.getSize() >= (1024 * 50)){		//只添加大小不小于50K的文件
			Utils.AddFileList((GlobalValue)getApplication(), this, files);

			// With a live preview the share dialog opens 200 ms later. Without one, for example
			// after an unplug, only a toast names the file.
			if(mIsPreviewing){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						RecVideoFinished(files);
					}
				}, 200);
			}
			else{		//not preview and pop out toast message for it
				ToastUtil.showMessage(this, getString(R.string.the_recorded_file) + files.getName() + getString(R.string.has_been_saved), 3000);
			}
		}
		((TextView) findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(0));
		// The short-video flag is cleared here so a later full recording is not blocked and gets
		// no extra second.
		bShortRecStatus = false;
		findViewById(R.id.recordinglayout).setVisibility(View.GONE);
	}

	//onSettingsClicked
	public void onSettingClicked(final View view)
	{
		// Settings are refused during recording.
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "Settings button", "Settings button was clicked", "click");

		if(mCameraHandler.isRecording()){
			ToastUtil.showMessage(this, getString(R.string.cannot_operation_recording), 3000);
			return;
		}
		final Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	//onshowbuttons
	public void onCameraClicked(final View view)
	{
		// A tap on the preview toggles the controls. It is ignored during a GIF or short countdown
		// and while the och tip is up. Showing needs a live preview, and mRecording decides which
		// control set is used.
		if(bRecGifFlag){
			return;
		}
		if(findViewById(R.id.ochtip).getVisibility() == View.VISIBLE)
			return;
		if(bShowButtons) {
			if (mRecording == false) {
				ShowPreviewControls(0);
			} else {
				ShowRecordingControls(0);
			}

		}
		else {
			if(mIsPreviewing == false)return;
			if (mRecording == false) {
				ShowPreviewControls(1);
			} else {
				ShowRecordingControls(1);
			}
		}
	}


	/**
	 * Full-quality recording: settings are re-read, the capture parameters set, then recording
	 * starts. A short video in progress blocks it.
	 */
	public void onHightRecordClicked(final View view) {
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "HightRecord button", "HightRecord button was clicked", "click");
		if(bShortRecStatus){
			return;
		}
		// Mode 0 takes capture size and bitrate from the normal video settings.
		GetAllParam(0);
		MyLog.e("onHightRecordClicked ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
		this.mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT,VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel, ((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE, ((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);//set capture params
		onRecordClicked(0);

		// Replaces the liveanim that StartRecord(true) turned on with the recorder animation,
		// since this is not a live session.
		findViewById(R.id.recordinglayout).setVisibility(View.VISIBLE);
		findViewById(R.id.recorderanim).setVisibility(View.VISIBLE);
		findViewById(R.id.liveanim).setVisibility(View.GONE);
	}


	/**
	 * Short video: mode 1 takes size and bitrate from the short-video settings. A GifRecThread
	 * with recType 1 counts down iShortVideoDuration seconds and then calls StartRecord(false).
	 */
	public void onLowRecordClicked(final View view) {
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "LowRecord button", "LowRecord button was clicked", "click");

		if (mRecording)
		{
			return;
		}
		// For example, iShortVideoRes 1 gives 640x480 capture while the preview keeps its own
		// size.
		GetAllParam(1);
		this.mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT,VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel, ((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE, ((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);//set capture params
		onRecordClicked(1);
		// No countdown when the recording did not start (camera closed or a permission missing).
		if (!mRecording)
		{
			return;
		}

		// From here until the countdown ends, full recordings are refused and the stored length
		// gets one extra second.
		bShortRecStatus = true;

		mGifRecRunning = true;
		// filepath is null. For recType 1 the thread reads the file path from MediaMuxerWrapper
		// when it ends.
		GifRecRunable =new GifRecThread(1,((GlobalValue)getApplication()).iShortVideoDuration,null);//new short record thread
		mGifRecHandlerThread = new HandlerThread("MyPlayerThread3");
		mGifRecHandlerThread.start();
		mGifRecHandler = new Handler(mGifRecHandlerThread.getLooper());
		mGifRecHandler.post(GifRecRunable);
		(findViewById(R.id.gifprogress)).setVisibility(View.VISIBLE);
		findViewById(R.id.reclefttime).setVisibility(View.VISIBLE);
		((NumberProgressBar) findViewById(R.id.gifprogress)).setProgress(0);
		(findViewById(R.id.helptip)).setVisibility(View.GONE);

		(findViewById(R.id.recordinglayout)).setVisibility(View.GONE);

		ShowPreviewControls(0);
	}

    /**
     * Starts the stream, then the recording that feeds it. The handler receives the target and
     * this activity as the listener for connection results.
     */
    public void StartLive() {
        mCameraHandler.StartLive(rtmpurl, rtmpplaypath, this);
        mLiving = true;
        // GetAllParam(0) sets the preview size, then GetLiveParam overrides capture size and
        // bitrate. For example, iVideoRes 0 with iLiveRes 1 gives a 1920x1080 preview (or the
        // closest supported) and 1280x720 output.
        GetAllParam(0);
        GetLiveParam();
        UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
        // StartRecord shows the platform logo chosen by currentlivemode and starts the encoder.
        StartRecord(true);
    }

    /**
     * Stops the stream, then StartRecord(false) saves the local file and clears mLiving through
     * stopRecordAndAddFiles.
     */
    public void StopLive() {
        if (mCameraHandler != null) {
            mCameraHandler.StopLive();
        }
        StartRecord(false);
    }

    /**
     * 0 means the server accepted the connection, so the recording controls take over. Any other
     * code stops the session and tells the user.
     */
    @Override
    public void onOpenConnectionResult(int i) {
        if (i == 0) {
            Log.e("MainActivity", "onOpenConnectionResult = result");
            ShowPreviewControls(0);
            ShowRecordingControls(1);
        } else {
            StopLive();
            showAlert1(getString(R.string.cannot_connect_liveserver), getString(R.string.OK));
        }
        Log.e("TAG", "open=" + i);
    }

    @Override
    public void onWriteError(int i) {
        // Code 9 triggers a reconnect to the same rtmpurl and rtmpplaypath. Other codes are only
        // logged.
        if (i == 9) {
            StopLive();
            StartLive();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.reconnection_been_performed, Toast.LENGTH_SHORT).show();
                }
            });
        }
        Log.e("MainActivity", "writeError=" + i);
    }

    @Override
    public void onCloseConnectionResult(int i) {
        Log.e("MainActivity", "close=" + i);
    }

    /**
     * Takes a still into RenlaVio/snap on external storage, named by the time down to
     * milliseconds. The toast appears right away, before the file exists.
     */
    public void onStaticSnapShotClicked(View view) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "SnapShot button", "SnapShot button was clicked", "click");
        if (mCameraHandler.isOpened() && checkPermissionWriteExternalStorage()) {
            GregorianCalendar greCalendar = new GregorianCalendar();
            String greDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(greCalendar.getTime());
            File file = new File(Environment.getExternalStorageDirectory(), "RenlaVio/snap/");
            String out = file.getAbsolutePath() + "/" + greDate + ".png";

            // iSnapShotFormat 0 gives a .jpg name and any other value .png. The same value goes to
            // captureStill.
            if (((GlobalValue) getApplication()).iSnapShotFormat == 0) {
                out = file.getAbsolutePath() + "/" + greDate + ".jpg";
            }
            mCameraHandler.captureStill(((GlobalValue) getApplication()).iSnapShotFormat, out);
            final String snapshotPath = out;

            // Register the snapshot in the file list once it has been written.
            new Handler().postDelayed(new Runnable() {
                // The counter lives in the runnable. Reposting the same instance keeps the count
                // across polls.
                int polls = 0;
                public void run() {
                    Files snapFile = new Files();
                    snapFile.setType(1);
                    snapFile.setPath(FileUtils.getFilePath(snapshotPath));
                    snapFile.setName(FileUtils.getFileName(snapshotPath));
                    // Waits for captureStill to produce a non-empty file, polling every 100 ms up
                    // to 500 times, which is at most about 50 s on top of the initial 300 ms
                    // delay. It stops at the first non-zero size. Each poll is posted again, so
                    // the UI thread is never held while waiting.
                    if (FileUtils.getFileSize(snapshotPath) == 0 && ++polls < 500) {
                        new Handler().postDelayed(this, 100);
                        return;
                    }
                    snapFile.setSize(FileUtils.getFileSize(snapshotPath));
                    snapFile.setUuid(UUID.randomUUID().toString());
                    snapFile.setLength(0);
                    // A file still empty after the last poll is not listed.
                    if (snapFile.getSize() != 0) {
                        Utils.AddFileList((GlobalValue) getApplication(), MainActivity.this, snapFile);
                    }
                }
            }, 300);
            ToastUtil.showMessage(this, getString(R.string.the_recorded_file) + out + getString(R.string.has_been_saved), 3000);
        }
    }

    /**
     * Starts a GIF at a size chosen by iGifRes, counted down by GifRecThread, which stops it and
     * lists the file. Names only go down to the second, so two GIFs started in the same second
     * share a path.
     */
    public void onGifSnapShotClicked(View view) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "GifSnapShot button", "GifSnapShot button was clicked", "click");
        if (!mCameraHandler.isOpened()) {
            return;
        }
        if (!checkPermissionWriteExternalStorage()) {
            return;
        }
        int h;
        int w;
        // iGifRes 0 gives 320x240 and 1 gives 480x320. Any other value gives 640x480.
        if (((GlobalValue) getApplication()).iGifRes == 0) {
            w = 320;
            h = 240;
        } else if (((GlobalValue) getApplication()).iGifRes == 1) {
            w = 480;
            h = 320;
        } else {
            w = 640;
            h = 480;
        }
        GregorianCalendar greCalendar = new GregorianCalendar();
        String greDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(greCalendar.getTime());
        File file = new File(Environment.getExternalStorageDirectory(), "RenlaVio/gif/");
        String out = file.getAbsolutePath() + "/" + greDate + ".gif";

        // Recording starts before the timer thread, so the countdown matches the captured length.
        mCameraHandler.startGif(w, h, out);

        mGifRecRunning = true;
        GifRecRunable = new GifRecThread(0, ((GlobalValue) getApplication()).iGifDuration, out);
        mGifRecHandlerThread = new HandlerThread("MyPlayerThread3");
        mGifRecHandlerThread.start();
        mGifRecHandler = new Handler(mGifRecHandlerThread.getLooper());
        mGifRecHandler.post(GifRecRunable);
        findViewById(R.id.gifprogress).setVisibility(View.VISIBLE);
        findViewById(R.id.reclefttime).setVisibility(View.VISIBLE);
        ((NumberProgressBar) findViewById(R.id.gifprogress)).setProgress(0);
        MainActivity.this.findViewById(R.id.helptip).setVisibility(View.GONE);
        ShowPreviewControls(0);
    }

    /**
     * true runs after a disconnect: with no preview, it shows help, hides controls and dismisses
     * the last dialog. false runs after a connect and shows the preview controls.
     */
    private void ShowPreviewControl(boolean bshow) {
        if (bshow) {
            if (!mIsPreviewing) {
                this.findViewById(R.id.helptip).setVisibility(View.VISIBLE);
                ShowPreviewControls(0);
                try {
                    if ((CurOpeningDialog != null) && (CurOpeningDialog.isShowing())) {
                        CurOpeningDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            if (mIsPreviewing) {
                this.findViewById(R.id.helptip).setVisibility(View.GONE);
                ShowPreviewControls(1);
            }
        }
    }

    /**
     * true when either the GPS or the network provider is on, since either can give the watermark
     * a position.
     */
    public boolean isLocationEnabled(final Context context) {
        // 获取位置管理服务
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 获取GPS信息
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null location changes nothing and the listener stays registered. A real fix is geocoded,
     * only non-null area and locality replace province and city, and updates are then removed, so
     * one fix is enough.
     */
    private void onGetGpsLocation(Location location) {
        if (location != null) {
            mLon = (float) location.getLongitude();
            mLat = (float) location.getLatitude();
            Geocoder gc = new Geocoder(MainActivity.this, Locale.getDefault());
            List<Address> lstAddress = null;
            try {
                // The geocoder returns at most one address. An IOException is printed and leaves
                // the old names.
                lstAddress = gc.getFromLocation(mLat, mLon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (lstAddress != null && lstAddress.size() > 0) {
                Address adsLocation = lstAddress.get(0);
                if (adsLocation.getAdminArea() != null)
                    province = adsLocation.getAdminArea();
                if (adsLocation.getLocality() != null)
                    city = adsLocation.getLocality();
                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
            }
            // Updates are removed even when geocoding failed, so the position is not retried until
            // GetLocationThread runs again.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Opens the location settings screen as a new task after a toast. Its fallback is the general
     * settings screen.
     */
    public void openGPS() {
        Intent intent = new Intent();
        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ToastUtil.showMessage(MainActivity.this, getString(R.string.enabled_gps), 3000);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Fall back to the general settings when the location settings screen is not available.
            intent.setAction("android.settings.SETTINGS");
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One second after preview starts, and only when iEnableBCS is 1, it reads the camera's
     * current values and writes the saved ones wherever they differ. Exceptions are swallowed.
     */
    public void AdjustBCC() {
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // The handler may have been released during the delay, hence the null check.
                    if ((mCameraHandler != null) && (((GlobalValue) getApplication()).iEnableBCS == 1)) {
                        // camera control ids: brightness, contrast, saturation
                        int brightness = mCameraHandler.getValue(0x80000001);
                        int contrast = mCameraHandler.getValue(0x80000002);
                        int saturation = mCameraHandler.getValue(0x80000008);
                        if (((GlobalValue) getApplication()).iBrightness != brightness) {
                            mCameraHandler.setValue(0x80000001, ((GlobalValue) getApplication()).iBrightness);
                        }
                        if (((GlobalValue) getApplication()).iContrast != contrast) {
                            mCameraHandler.setValue(0x80000002, ((GlobalValue) getApplication()).iContrast);
                        }
                        if (((GlobalValue) getApplication()).iSaturation != saturation) {
                            mCameraHandler.setValue(0x80000008, ((GlobalValue) getApplication()).iSaturation);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * These three open the in-app Browser activity with the page in the "url" extra. The demo also
     * passes orientation 1.
     */
    public void OnHelpClicked(View v) {
        Intent newActivity = new Intent(this, Browser.class);

        String helpurl = "https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=how_to_connect&utm_medium=cover";

        newActivity.putExtra("url", helpurl);
        startActivity(newActivity);
    }

    public void onBuyClicked(View v) {
        Intent newActivity = new Intent(this, Browser.class);

        String helpurl = "https://www.vendor.example/store.html?utm_source=app&utm_campaign=flint_purchase_promo&utm_medium=cover_buylink";

        newActivity.putExtra("url", helpurl);
        startActivity(newActivity);
    }

    public void OnDemoClicked(View v) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "Demo button", "Demo button was clicked", "click");
        Intent newActivity = new Intent(this, Browser.class);

        String helpurl = "https://www.youtube.com/embed/koiiPmYyVxI";

        newActivity.putExtra("url", helpurl);
        newActivity.putExtra("orientation", 1);

        startActivity(newActivity);
    }

    public void onOchClicked(View v) {
        // Do not leave the screen while recording.
        if (mCameraHandler.isRecording()) {
            return;
        }
        Intent newActivity = new Intent(this, Browser.class);

        String helpurl = "https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=och_resolve&utm_medium=och_promopt";

        newActivity.putExtra("url", helpurl);
        startActivity(newActivity);
    }


    /**
     * Message box with one dismissing button and no callback.
     */
    protected void showAlert1(String msg, String btn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The callback runs only from the button. Dismissing with back skips it, so the Facebook flow
     * that waits on it never starts.
     */
    protected void showAlert1(String msg, String btn, final BaseActivity.ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.noctice);
        myMsg.setTextSize(22);
        myMsg.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(myMsg);
        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null)
                    mRCallBack.callback(true);
            }
        });
        builder.create().show();
    }

    /**
     * Not cancelable, so the user must choose. The first button reports true and the second false.
     */
    protected void showAlert2(String msg, String btn1, String btn2, final BaseActivity.ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) mRCallBack.callback(true);
            }
        });
        builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) mRCallBack.callback(false);
            }
        });
        builder.create().show();
    }

    /**
     * Builds the credential with the profile and YouTube scopes and exponential backoff, then
     * launches Google sign-in with RC_SIGN_IN. The caller has shown the progress dialog, which is
     * dismissed here when Play services are missing.
     */
    public void LoginYouTube(View v) {
        String[] SCOPES = {"profile", "https://www.googleapis.com/auth/youtube"};
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        if (checkPlayServices()) {
            String serverClientId = getString(R.string.server_client_id);
            // The server auth code requested here is exchanged for an OAuth token in
            // handleSignInResult. The ID token and email come with the sign-in result.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(serverClientId)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {dismissProgress();
            showAlert1(getString(R.string.update_google_service), getString(R.string.OK));
        }
    }

    private void haveGooglePlayServices() {
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    /**
     * The account picker result arrives with REQUEST_ACCOUNT_PICKER, which onActivityResult routes
     * to the default branch.
     */
    private void chooseAccount() {
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Returns false only for errors the user can fix, after showing the Play services dialog.
     * Errors that cannot be fixed still return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        MainActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Unlike the method above, any result other than SUCCESS returns false, with no dialog.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) return false;
        return true;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("MainActivity", "onConnectionFailed");
    }

    /**
     * Exchanges the sign-in's server auth code for a token, then asks YouTubeApi for a live event
     * and opens BeforeLiveDialog with its ingestion address and stream name. Failed sign-in ends
     * with the wrong_youtube alert.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            final String AuthCode = acct.getServerAuthCode();
            acct.getIdToken();
            acct.getDisplayName();
            final String Email = acct.getEmail();

            Log.e("MainActivity", "===============> " + Email);
            // The credential is bound to the signed-in email. The YouTube client below
            // authenticates through it.
            credential.setSelectedAccountName(Email);
            // doInBackground only enqueues the OkHttp call and returns. The token exchange and all
            // YouTube work run later in the OkHttp callback thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String CLIENT_ID = getString(R.string.server_client_id);
                    String CLIENT_SECRET = getString(R.string.client_secret);
                    OkHttpClient client = new OkHttpClient();
                    // An authorization_code grant form. The client id and secret come from string
                    // resources, and the code is this sign-in's server auth code.
                    RequestBody body = new FormEncodingBuilder()
                            .add("grant_type", "authorization_code")
                            .add("client_id", CLIENT_ID)
                            .add("client_secret", CLIENT_SECRET)
                            .add("redirect_uri", "")
                            .add("code", AuthCode)
                            .build();
                    Request request = new Request.Builder()
                            .url("https://www.googleapis.com/oauth2/v4/token")
                            .post(body)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    showAlert1(getString(R.string.wrong_youtube), getString(R.string.OK));
                                }
                            });
                        }
                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                // A body without "access_token" throws JSONException below, which
                                // only dismisses the progress dialog.
                                final String json = response.body().string();
                                Log.e("MainActivity", "youtube: token response received");
                                JSONObject jsonObject = new JSONObject(json);
                                Log.e("MainActivity", "jsonObject: OK");
                                String token = jsonObject.getString("access_token");
                                YouTube uTubeObj = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName("RenlaVio")
                                        .build();
                                try {
                                    Log.e("MainActivity", "youtube try to getLiveEvents:" + ((GlobalValue) getApplication()).cLiveTitle);
                                    // getLiveEvents takes title, description and privacy from
                                    // GlobalValue. Its IngestionInfo gives the RTMP address and
                                    // stream name.
                                    IngestionInfo ingestionInfo = YouTubeApi.getLiveEvents((GlobalValue) getApplication(), uTubeObj, ((GlobalValue) getApplication()).cLiveTitle, ((GlobalValue) getApplication()).cLiveDescription, ((GlobalValue) getApplication()).iLivePrivacy);
                                    rtmpurl = ingestionInfo.getIngestionAddress();
                                    rtmpplaypath = ingestionInfo.getStreamName();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            BeforeLiveDialog(rtmpurl, rtmpplaypath);
                                        }
                                    });
                                }catch (UserRecoverableAuthIOException e) {
                                    // Launches the consent screen with REQUEST_AUTHORIZATION. That
                                    // result goes to the default branch of onActivityResult, and
                                    // the progress dialog stays up.
                                    Log.e("MainActivity", " UserRecoverableAuthIOException:" + e.getMessage());
                                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                                }
                                catch (Exception e) {
                                    Log.e("MainActivity", "IOException:" + e.getMessage());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            showAlert1(getString(R.string.description_illegal), getString(R.string.OK));
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                Log.e("MainActivity", "JSONException e:" + e.getMessage());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                    }
                                });
                            }
                        }
                    });
                    // The result is ignored, and onPostExecute is empty. Completion is handled in
                    // the OkHttp callbacks.
                    return "";
                }
                @Override
                protected void onPostExecute(String token) {
                }
            }.execute();
        } else {
            Log.e("MainActivity", "===============> " + result.getStatus().getStatusMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showAlert1(getString(R.string.wrong_youtube), getString(R.string.OK));
                }
            });
        }
    }

    /**
     * Hides the ad layer and reports the close for the loaded ad's campaign.
     */
    public void onCloseAdClicked(View v)
    {
        RelativeLayout adlayout = (RelativeLayout)findViewById(R.id.adlayout);
        adlayout.setVisibility(View.GONE);
        Utils.ReportCampaignToFireBase((GlobalValue)getApplication(), BlackListName, "Closed");
        Utils.ReportEventToFireBase((GlobalValue)getApplication(), "closed", "ads was closed", "ads");
    }

    /**
     * Reports an ad click on ACTION_DOWN over the ad view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.adview) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.ReportCampaignToFireBase((GlobalValue) getApplication(), BlackListName, "clicked");
                Utils.ReportEventToFireBase((GlobalValue) getApplication(), "clicked", BlackListName, "ads");
            }
        }
        // Returning false leaves the touch unconsumed, so the WebView still follows the tapped
        // link.
        return false;
    }

    /**
     * 0 hides the preview controls and status bar. 1 shows them with the resolution label and mute
     * icon, and hides the stop button and microphone meter. Open menus are closed first in both
     * cases.
     */
    public void ShowPreviewControls(int show)
    {
        switch (show)
        {
            case 0:
                bShowButtons = false;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                if (rightLowerMenu.isOpen()) {
                    rightLowerMenu.close(true);
                }
                ShowControlsAnimation(0);

                LinearLayout statuslayout = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout.setVisibility(View.GONE);

                break;
            case 1:
                bShowButtons = true;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                if (rightLowerMenu.isOpen()) {
                    rightLowerMenu.close(true);
                }
                ShowControlsAnimation(1);

                ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
                btn.setVisibility(View.GONE);

                OnClosePreviewTips(null);


                LinearLayout statuslayout2 = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout2.setVisibility(View.VISIBLE);

                ImageButton btn2 = (ImageButton)findViewById(R.id.aspectimg);
                btn2.setVisibility(View.VISIBLE);

                LinearLayout muteimg = (LinearLayout)findViewById(R.id.muteimg);
                muteimg.setVisibility(View.VISIBLE);

                TextView btn3 = (TextView)findViewById(R.id.aspecttext);
                btn3.setVisibility(View.VISIBLE);

                // iVideoRes must be 0 to 2, or the resitems lookup throws.
                TextView btn4 = (TextView)findViewById(R.id.aspecttext);
                btn4.setText(resitems[((GlobalValue)getApplication()).iVideoRes] + " \u25BC");

                ImageView icmicimg = (ImageView)findViewById(R.id.micimg);
                icmicimg.setVisibility(View.GONE);
                NumberProgressBar micpb = (NumberProgressBar)findViewById(R.id.micprogress);
                micpb.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * 0 hides the recording controls. 1 hides the side panels and ready button and shows the
     * effect button, stop button and a reset microphone meter.
     */
    public void ShowRecordingControls(int show)
    {
        switch (show)
        {
            case 0:
                bShowButtons = false;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }
                ShowRecordingControlsAnimation(0);

                break;
            case 1:
                bShowButtons = true;
                if (leftLowerMenu.isOpen()) {
                    leftLowerMenu.close(true);
                }

                LinearLayout rightlayout = (LinearLayout)findViewById(R.id.rightLayout);
                rightlayout.setVisibility(View.GONE);
                LinearLayout leftlayout = (LinearLayout)findViewById(R.id.leftLayout);
                leftlayout.setVisibility(View.GONE);

                readyButton.setVisibility(View.GONE);

                ShowRecordingControlsAnimation(1);

                OnClosePreviewTips(null);

                LinearLayout statuslayout2 = (LinearLayout)findViewById(R.id.statusbar);
                statuslayout2.setVisibility(View.VISIBLE);

                ImageButton btn2 = (ImageButton)findViewById(R.id.aspectimg);
                btn2.setVisibility(View.GONE);

                LinearLayout muteimg = (LinearLayout)findViewById(R.id.muteimg);
                muteimg.setVisibility(View.VISIBLE);

                TextView btn3 = (TextView)findViewById(R.id.aspecttext);
                btn3.setVisibility(View.GONE);

                ImageView micimg = (ImageView)findViewById(R.id.micimg);
                micimg.setVisibility(View.VISIBLE);

                NumberProgressBar micpb = (NumberProgressBar)findViewById(R.id.micprogress);
                micpb.setVisibility(View.VISIBLE);
                micpb.setProgress(0);

                break;
        }
    }

    public void onStopButtonClicked(View v) {
        // A live session goes through StopLive. A plain recording goes through StartRecord(false).
        // Both end in stopRecordAndAddFiles when something is recording.
        if(mLiving) {
            StopLive();
        } else {
            StartRecord(false);
        }
        // Clears the live mode so PIP and the logo logic see no session.
        currentlivemode = -1;
        ShowRecordingControls(0);

        ShowPreviewControls(1);
    }

    /**
     * Hides the preview tip layer. Both control-showing paths call it.
     */
    public void OnClosePreviewTips(View v) {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.previewtip);
        layout.setVisibility(View.GONE);
    }

    public void ShowControlsAnimation(int state) {
        // View animations move only the drawing, so each slide-out sets GONE in onAnimationEnd.
        // For slide-ins, each view is made VISIBLE before starting, since a GONE view would not
        // draw the animation.
        if(state == 0) {
            //hide
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            // If the controls are already hidden, the slide-outs are skipped so hidden views do
            // not flash.
            if(player.getVisibility() == View.GONE) return;
            Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // Menus are closed again at the end, since one may have been opened during the 300
                // ms slide.
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (leftLowerMenu.isOpen()) {
                        leftLowerMenu.close(true);
                    }
                    if (rightLowerMenu.isOpen()) {
                        rightLowerMenu.close(true);
                    }
                    RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
                    player.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
            layout.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.rightLayout);
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout = (LinearLayout)findViewById(R.id.rightLayout);
            layout.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    readyButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            readyButton.startAnimation(slideOut);
        } else {
            //show
            Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            // The container is made visible before its children slide in.
            player.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout)findViewById(R.id.leftLayout);
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.rightLayout);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout = (LinearLayout)findViewById(R.id.rightLayout);
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.setVisibility(View.VISIBLE);
            effectButton.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    readyButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            readyButton.setVisibility(View.VISIBLE);
            readyButton.startAnimation(slideIn);

        }
    }

    public void ShowRecordingControlsAnimation(int state) {
        if(state == 0) {
            //hide
            if(effectButton.getVisibility() == View.GONE) return;
            // Mirrors the preview version. The hide returns early when the effect button is
            // already gone.
            Animation slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_left);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            effectButton.startAnimation(slideOut);

            slideOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_right);
            slideOut.setDuration(300);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageButton stopButton = (ImageButton) findViewById(R.id.stopbutton);
                    stopButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
            btn.startAnimation(slideOut);


        } else {
            //show
            Animation slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_left);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                    RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
                    player.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The player container is shown first so the effect and stop buttons inside it can
            // draw their slide-in.
            RelativeLayout player = (RelativeLayout)findViewById(R.id.playercontrols);
            player.setVisibility(View.VISIBLE);
            effectButton.setVisibility(View.VISIBLE);
            effectButton.startAnimation(slideIn);

            slideIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in_right);
            slideIn.setDuration(300);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageButton stopButton = (ImageButton)findViewById(R.id.stopbutton);
                    stopButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ImageButton btn = (ImageButton)findViewById(R.id.stopbutton);
            btn.setVisibility(View.VISIBLE);
            btn.startAnimation(slideIn);
         }
    }
    /**
     * Offers play, share and delete for a saved file. Names containing ".gif" are treated as
     * images and all others as video. The dialog becomes CurOpeningDialog, so an unplug dismisses
     * it.
     */
    public void RecVideoFinished(Files recordedfile) {
        final Files file = recordedfile;
        final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);


        d.setContentView(R.layout.recsharedialog);
        ImageButton close = (ImageButton) d.findViewById(R.id.closedialog);
        final ImageView preview = (ImageView) d.findViewById(R.id.preview);
        ImageButton play = (ImageButton) d.findViewById(R.id.playbutton);
        ImageButton share = (ImageButton) d.findViewById(R.id.sharebutton);
        ImageButton delete = (ImageButton) d.findViewById(R.id.deletebutton);

        // The first thumbnail may be taken before the file is complete, so it is taken again 1 s
        // later.
        if(file.getName().indexOf(".gif") >= 0) {
            preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath()+file.getName(), 320, 180));
        } else {
            preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath()+file.getName(), 320, 180, MediaStore.Images.Thumbnails.MINI_KIND));
        }

        // refresh the thumbnail once the file has been fully written
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(file.getName().indexOf(".gif") >= 0) {
                    preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath()+file.getName(), 320, 180));
                } else {
                    preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath()+file.getName(), 320, 180, MediaStore.Images.Thumbnails.MINI_KIND));
                }
            }
        }, 1000);

        // Opens the file in a viewer with the matching MIME type.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file.getName().indexOf(".gif") >= 0) {
                    File toprocessfile = new File(file.getPath()+file.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    // From API 24 a content URI from the FileProvider is used, because file URIs
                    // cannot be passed to other apps there. The authority string must match the
                    // provider the app declares.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // setFlags replaces the CLEAR_TOP flag added above with the read grant.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile), "image/*");
                    } else {
                        intent.setDataAndType(Uri.fromFile(toprocessfile), "image/*");
                    }
                    startActivity(intent);
                } else {
                    File toprocessfile = new File(file.getPath()+file.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile), "video/*");
                    } else {
                        intent.setDataAndType(Uri.fromFile(toprocessfile), "video/*");
                    }
                    startActivity(intent);
                }
            }
        });
        // Share works like play but through ACTION_SEND with EXTRA_STREAM and a chooser.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file.getName().indexOf(".gif") >= 0) {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_SEND);
                    File toprocessfile = new File(file.getPath()+file.getName());
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile));
                        it.setType("image/*");
                    }
                    else {
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toprocessfile));
                        it.setType("image/*");
                    }
                    startActivity(Intent.createChooser(it, getString(R.string.share_file_to)));
                } else {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_SEND);
                    File toprocessfile = new File(file.getPath()+file.getName());
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "com.renlavio.clonervision.provider",toprocessfile));
                        it.setType("video/*");
                    }
                    else {
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toprocessfile));
                        it.setType("video/*");
                    }
                    startActivity(Intent.createChooser(it, getString(R.string.share_file_to)));
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the file, removes entry 0 of FilesList and saves the list.
                FileUtils.deleteFile(file.getPath()+file.getName());
                ((GlobalValue) getApplication()).FilesList.remove(0);
                Utils.SaveFileList(((GlobalValue)getApplication()), MainActivity.this);

                ToastUtil.showMessage(MainActivity.this, getString(R.string.recorded_removed), 3000);
                d.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                d.dismiss();
            }
        });

        // show comes first so the window exists for AnimateDialog.
        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * A styled list dialog. The tapped index goes to the callback, and a list dialog closes itself
     * on selection.
     */
    public void showPopupMenu(String[] items, final BaseActivity.ResultCallBack3 mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.selectorDialog);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mRCallBack != null) {
                    mRCallBack.callback(which);
                }
            }
        });
        final AlertDialog  alertdialog = builder.create();
        alertdialog.show();
        CurOpeningDialog = alertdialog;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Picks the live platform. Each button sets currentlivemode, then starts that platform's
     * setup: YouTube sign-in, Facebook login, Twitch OAuth in a WebView, or the custom URL dialog.
     */
    public void OpenSelectLiveDialog() {
        final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);


        d.setContentView(R.layout.liveselectdialog);

        ImageButton youtube = (ImageButton) d.findViewById(R.id.youtube);
        ImageButton facebook = (ImageButton) d.findViewById(R.id.facebook);
        ImageButton twitch = (ImageButton) d.findViewById(R.id.twitch);
        ImageButton custom = (ImageButton) d.findViewById(R.id.custom);

        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // YouTube needs the accounts permission. Without it the dialog stays open and no
                // mode is set.
                if (!checkPermissionGetAccount()) {
                    return;
                }

                currentlivemode = 0;
                showProgress(getString(R.string.connecting));
                LoginYouTube(null);
                d.dismiss();
            }
        });
        // Facebook: after the tip is acknowledged, the login button is clicked in code. Saved PIP
        // is switched off, since onCameraPipClicked refuses PIP in mode 1.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 1;

                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgress();

                        showAlert1(getString(R.string.facebook_tips), getString(R.string.got_it), new BaseActivity.ResultCallBack() {
                            @Override
                            public void callback(boolean isok) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        LoginButton butFBlogin = (LoginButton)findViewById(R.id.login_button);
                                        butFBlogin.performClick();
                                        d.dismiss();
                                        
                                        if(((GlobalValue)getApplication()).iCameraSwitch == 1) {
                                            ((GlobalValue)MainActivity.this.getApplication()).iCameraSwitch = 0;
                                            StopPip();
                                            destoryPip();
                                            Utils.SaveSettings((GlobalValue)MainActivity.this.getApplication(), MainActivity.this);
                                        }
                                    }
                                });
                            }
                        });
                    }

                });
            }
        });
        twitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 2;

                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The OAuth authorize URL uses the implicit token flow with channel_read
                        // scope. WebViewActivity returns the token with request code 101.
                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_URL, "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token"
                        + "&client_id=" + getString(R.string.twitch_client_id) + "&redirect_uri=http://localhost&scope=channel_read");
                        startActivityForResult(intent, 101);
                        d.dismiss();
                    }
                });
            }
        });
        // Custom: opens the URL and key dialog. Scanning and starting happen there.
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentlivemode = 3;

                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        BeforeLiveCustomDialog();
                        d.dismiss();
                    }
                });
            }
        });
        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Any dialog already showing is dismissed first, so only one is up. This overload is
     * cancelable.
     */
    protected void showProgress(String msg){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        mProgressDialog.setCancelable(true);
    }

    protected void showProgress(String msg, boolean cancel){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        mProgressDialog.setCancelable(cancel);
    }

    /**
     * Does nothing when no dialog exists. The field is nulled so a repeat call is harmless.
     */
    protected void dismissProgress(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

	/**
	 * The last screen before going live. It shows the live resolution and bitrate and offers
	 * sharing. Start copies url and play_path into the fields and calls StartLive.
	 */
	public void BeforeLiveDialog(final String url,final String play_path){
		// Bitrate choices are decimal strings. The picker displays them, and the chosen one is
		// parsed into iLiveBitrate.
		final String[] bitratelist = {"100","200","300","400","500","700","1000","1500","2000","2500","3000","4000","5000","6000","7000","8000","9000","10000"};
		final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		dialog.setContentView(R.layout.liveoptiondialog);
		TextView TV_EnterLive=(TextView) dialog.findViewById(R.id.startlive);
		final TextView TV_LiveResolution = (TextView) dialog.findViewById(R.id.liveres);
		final TextView TV_LiveBitrate = (TextView) dialog.findViewById(R.id.livebitrate);
		final TextView TV_ShareLive=(TextView) dialog.findViewById(R.id.liveshare);

		// iLiveRes indexes the same labels as iVideoRes, so it must be 0 to 2.
		TV_LiveResolution.setText(resitems[((GlobalValue)MainActivity.this.getApplication()).iLiveRes]+" \u25BC");
		TV_LiveBitrate.setText(((GlobalValue)MainActivity.this.getApplication()).iLiveBitrate +"KBps \u25BC");

		TV_EnterLive.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rtmpurl=url;
						rtmpplaypath =play_path;
						StartLive();
						dialog.dismiss();

					}
				}
		);

		// The new resolution is saved at once. GetLiveParam reads it when StartLive runs.
		TV_LiveResolution.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
							@Override
							public void callback(int which) {
								((GlobalValue) getApplication()).iLiveRes = which;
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

						np.setMaxValue(bitratelist.length - 1);
						np.setMinValue(0);
						np.setDisplayedValues(bitratelist);
						np.setWrapSelectorWheel(false);
						// Preselects the entry equal to the saved bitrate. For example, 2500 is
						// index 9. With no match the picker stays at its minimum, "100".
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
						CurOpeningDialog=dialog;
						AnimateDialog(CurOpeningDialog);

					}
				}
		);

		// Shares a text message ending with LiveAddress, which the Facebook and Twitch flows fill.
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
	 * Custom RTMP target, prefilled from the saved URL and key. The QR button fills the fields
	 * through onActivityResult.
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
				// SCANNING_REQUEST_CODE marks this scan when its result returns to the activity.
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
		// The fields are stored on GlobalValue even when one is empty. They are written to storage
		// and the stream started only when both are set.
		mb_EnterLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalValue)getApplication()).CustomRtmpUrl=et_rtmpurl.getText().toString();
				((GlobalValue)getApplication()).CustomStreamKey=et_streamkey.getText().toString();
				rtmpurl=((GlobalValue)getApplication()).CustomRtmpUrl;
				rtmpplaypath=((GlobalValue)getApplication()).CustomStreamKey;
				// only start when both the URL and the stream key are set
				if (rtmpurl.length()!=0&&rtmpplaypath.length()!=0) {
					Utils.SaveSettings((GlobalValue)getApplication(), MainActivity.this);
					StartLive();
					liveCustomDialog.dismiss();
				}
			}
		});

		liveCustomDialog.show();
		AnimateDialog(liveCustomDialog);
	}

	/**
	 * Sliders for the camera's brightness, contrast and saturation. Changes go straight to the
	 * camera and are not stored in GlobalValue, so AdjustBCC later writes the saved values back.
	 */
	public void OnBCSSettingDialog(){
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

		// Sliders run 0 to 99 for values 1 to 100. For example, progress 49 is 50%. A camera value
		// of 0 becomes -1, which SeekBar clamps to 0.
		mBrightnessBar.setMax(99);
		// The listeners are attached only after the initial setProgress calls, so positioning the
		// bars from the camera's current values does not write those values back through setValue.
		// Each bar stands one below its value, as the listeners read it.
		mBrightnessBar.setProgress(iBrightness - 1);
		brightnesstext.setText(String.valueOf(iBrightness)+"%");

		mContrastBar.setMax(99);
		mContrastBar.setProgress(iContrast - 1);
		contrasttext.setText(String.valueOf(iContrast)+"%");

		mSaturationBar.setMax(99);
		mSaturationBar.setProgress(iSaturation - 1);
		saturationtext.setText(String.valueOf(iSaturation)+"%");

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
	 * Picks the watermark type 0 to 4 and highlights the current one. Types 0 to 3 then open
	 * WaterMarkSettingsDialog, and 4 (none) only applies and closes.
	 */
	public void OpenWaterMarkDialog(){
		final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
		dialog.setContentView(R.layout.watermarkdialog);

		ImageButton mb_TextImageByte = (ImageButton) dialog.findViewById(R.id.textmark);
		ImageButton mb_LogoImageByte = (ImageButton) dialog.findViewById(R.id.imagemark);
		ImageButton mb_TimeImageByte = (ImageButton) dialog.findViewById(R.id.datemark);
		ImageButton mb_LocationImageByte = (ImageButton) dialog.findViewById(R.id.gpsmark);
		ImageButton mb_None = (ImageButton) dialog.findViewById(R.id.clearmark);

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

		// The index is saved before the settings dialog opens, since that dialog decides which
		// rows to show from the saved index.
		mb_TextImageByte.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GlobalValue) getApplication()).iWaterMarkIndex = 0;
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
		// The none option skips the settings dialog.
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

	/**
	 * Edits the watermark's position, opacity, color, text and image. Each change is saved and
	 * applied to the handler at once. Rows that do not apply to the current type are hidden.
	 */
	public void WaterMarkSettingsDialog() {
		final String[] positionlist = {getString(R.string.top_left), getString(R.string.top_right), getString(R.string.bottom_left), getString(R.string.bottom_right)};
		// The palette is a grey ramp then a hue cycle, the same list as the pen and chroma key
		// pickers.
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
		final LinearLayout imageLayout = (LinearLayout) d.findViewById(R.id.imageLayout);
		final LinearLayout colorLayout = (LinearLayout) d.findViewById(R.id.colorLayout);
		final LinearLayout textLayout = (LinearLayout) d.findViewById(R.id.textLayout);
		// iWaterMarkPosition must be 0 to 3, the range of positionlist.
		transparency.setText(((GlobalValue) getApplication()).iWaterMarkAlpha + "% \u25BC");
		position.setText(positionlist[((GlobalValue) getApplication()).iWaterMarkPosition] + " \u25BC");
		color.setBackgroundColor(((GlobalValue) getApplication()).iWaterMarkColor);
		File imagefile = new File(((GlobalValue) getApplication()).iWaterMarkImage);
		if(imagefile.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(imagefile.getAbsolutePath()));
		}
		// Text is stored only on an editor action, such as the keyboard's done key. Returning
		// false lets the default action, such as closing the keyboard, still happen.
		watertext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				((GlobalValue) getApplication()).iWaterMarkText = watertext.getText().toString();
				Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
				mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
				return false;
			}
		});
		// setText does not fire the editor action, so prefilling saves nothing.
		watertext.setText(((GlobalValue) getApplication()).iWaterMarkText);

		// Hide the settings rows that do not apply to the current watermark type
		switch (((GlobalValue) getApplication()).iWaterMarkIndex) {
			// Case 0 is text and hides the image row. Case 1 is image and hides color and text.
			// Cases 2 and 3 hide image and text. No other case hides rows.
			case 0:
				imageLayout.setVisibility(View.GONE);
				break;
			case 1:
				colorLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);
				break;
			case 2:
				imageLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);
				break;
			case 3:
				imageLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);
				break;
		}
		position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		// Opacity picker in steps of 10 from 10 to 100, preselected on the saved value.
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
				np.setMaxValue(opacitylist.length - 1);
				np.setMinValue(0);
				np.setDisplayedValues(opacitylist);
				np.setWrapSelectorWheel(false);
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
				CurOpeningDialog = selector;
				AnimateDialog(CurOpeningDialog);
			}
		});
		// The picked image comes back through onActivityResult with IMAGE_REQUEST_CODE, where
		// saveTrimedIcon checks its size.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The picked image comes back through onActivityResult with IMAGE_REQUEST_CODE. This
				// dialog does not change iWaterMarkImage itself.
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
			}
		});
		// The color is saved and applied as soon as it is picked.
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
	 * Picks one of ten video effects, indexes 0 to 9 in button order, with 9 for none. The current
	 * one is highlighted, and a choice is saved, applied and closes the dialog.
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
		ImageButton img10 = (ImageButton) d.findViewById(R.id.none);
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

    /**
     * 0 slides the pen toolbar out and removes the drawing board. 1 shows the toolbar with the
     * saved color and size and adds a new board the size of the on-screen preview.
     */
    public void showPenLayout(int mode) {
        if (mode == 0) {
            // Returns early if already in the requested state, so no duplicate board is added.
            if (findViewById(R.id.penlayout).getVisibility() == View.GONE) return;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bot_out);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.penlayout).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.penlayout).startAnimation(animation);

            // The board is hidden and the view removed at once. Only the toolbar waits for its
            // animation.
            findViewById(R.id.drawboard).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.drawboard)).removeView(myDrawView);

        } else {
            if (findViewById(R.id.penlayout).getVisibility() == View.VISIBLE) return;
            findViewById(R.id.pencolor).setBackgroundColor(((GlobalValue) getApplication()).iPenColor);
            switch (((GlobalValue) getApplication()).iPenSize) {
                case 0: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a01); break;
                case 1: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a02); break;
                case 2: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a03); break;
                case 3: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a04); break;
                case 4: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a05); break;
                case 5: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a06); break;
                case 6: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a07); break;
                case 7: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a08); break;
                case 8: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a09); break;
                case 9: ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a10); break;
            }

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.penlayout).setVisibility(View.VISIBLE);
                }
            });
            findViewById(R.id.penlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.penlayout).startAnimation(animation);

            findViewById(R.id.drawboard).setVisibility(View.VISIBLE);
            // The board matches the area the preview occupies on screen, not the whole view.
            Rect rect = ((UVCCameraTextureView) findViewById(R.id.camera_view)).GetPreviewViewSize();
            myDrawView = new NormalDrawBoardView(this, rect.width(), rect.height());
            myDrawView.setOnDrawHandle(new NormalDrawBoardView.ResultCallBack() {
                @Override
                public void callback(Bitmap result) {
                    // The board is sized to the on-screen preview rect. Each result is therefore
                    // rescaled to PREVIEW_WIDTH x PREVIEW_HEIGHT before it reaches the camera handler.
                    // Filtering is off, so pixels are not smoothed.
                    Bitmap resizedbitmap = Bitmap.createScaledBitmap(result, PREVIEW_WIDTH, PREVIEW_HEIGHT, false);
                    mCameraHandler.setPenBitMap(resizedbitmap, 1);
                }
            });
            myDrawView.setPaintColor(((GlobalValue) getApplication()).iPenColor);
            // Stroke width is iPenSize * 2 + 2: size 0 gives 2 and size 9 gives 20.
            myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
            ((RelativeLayout) findViewById(R.id.drawboard)).addView(myDrawView);
            // Offsets the board horizontally to the preview's left edge. It must run after
            // addView, which gives the view its layout params.
            setLayout(myDrawView, rect.left, 0);
        }
    }

    /**
     * Copies v's layout params into RelativeLayout params with left margin x and top margin y. The
     * right and bottom margins are the copied width plus x and height plus y. v must already have
     * layout params.
     */
    public static void setLayout(View v, int x, int y){
        ViewGroup.MarginLayoutParams layoutparam = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
        layoutparam.setMargins(x, y, layoutparam.width + x, layoutparam.height + y);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutparam);
        v.setLayoutParams(params);
    }

    public void onPenColorClicked(View view) {
        SelectPenColorDialog();
    }

    public void onPenSizeClicked(View view) {
        SelectPenSizeDialog();
    }

    public void onPenClearClicked(View view) {
        myDrawView.clearCanvas();
    }

    /**
     * Closing clears the strokes, hides the board and passes (null, 0) so the handler drops the
     * overlay.
     */
    public void onPenCloseClicked(View view) {
        myDrawView.clearCanvas();
        showPenLayout(0);
        mCameraHandler.setPenBitMap(null, 0);
    }

    /**
     * Ten pen sizes 0 to 9 with icons a01 to a10. Each saves the size and updates the open board's
     * stroke width. It is reached only from the pen toolbar, which showPenLayout(1) opens with the
     * board.
     */
    public void SelectPenSizeDialog() {
        final Dialog d = new Dialog(this, R.style.selectorDialog);
        d.setContentView(R.layout.penselectdialog);

        ImageButton pen1 = (ImageButton) d.findViewById(R.id.pensize1);
        ImageButton pen2 = (ImageButton) d.findViewById(R.id.pensize2);
        ImageButton pen3 = (ImageButton) d.findViewById(R.id.pensize3);
        ImageButton pen4 = (ImageButton) d.findViewById(R.id.pensize4);
        ImageButton pen5 = (ImageButton) d.findViewById(R.id.pensize5);
        ImageButton pen6 = (ImageButton) d.findViewById(R.id.pensize6);
        ImageButton pen7 = (ImageButton) d.findViewById(R.id.pensize7);
        ImageButton pen8 = (ImageButton) d.findViewById(R.id.pensize8);
        ImageButton pen9 = (ImageButton) d.findViewById(R.id.pensize9);
        ImageButton pen10 = (ImageButton) d.findViewById(R.id.pensize10);

        pen1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 0;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a01);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 1;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a02);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 2;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a03);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 3;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a04);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 4;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a05);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 5;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a06);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 6;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a07);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 7;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a08);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 8;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a09);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });
        pen10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iPenSize = 9;
                ((ImageView)findViewById(R.id.pensize)).setImageResource(R.drawable.a10);
                myDrawView.setPaintWidth(((GlobalValue) getApplication()).iPenSize * 2 + 2);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                d.dismiss();
            }
        });

        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Color picker for the pen, on the same palette as the watermark. A pick updates the toolbar
     * swatch, the board's paint and the saved setting.
     */
    public void SelectPenColorDialog() {
        int color[] = {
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
        new ColorPickerDialog(this, color).setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                ((GlobalValue) getApplication()).iPenColor = newColor;
                findViewById(R.id.pencolor).setBackgroundColor(newColor);
                myDrawView.setPaintColor(((GlobalValue) getApplication()).iPenColor);
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
            }
        })
                .setCheckedColor(((GlobalValue) getApplication()).iPenColor)
                .setTitle(getString(R.string.color))
                .build(9)
                .show();
    }

    public void onAspectClicked(View view) {
        // Saves the chosen resolution, then restarts the activity so the camera reopens at the new
        // size.
        showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
            @Override
            public void callback(int result) {
                ((GlobalValue) getApplication()).iVideoRes = result;
                ((TextView) findViewById(R.id.aspecttext)).setText(resitems[((GlobalValue) getApplication()).iVideoRes] + " ▼");
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                try {
                    // mRecording is set true during the one-second pause so AudioThread's loop
                    // ends and frees the microphone before the new instance starts.
                    mRecording = true;
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // restart the activity so the new resolution takes effect
                onDestroy();
                finish();
                mRecording = false;
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Marks the tip as seen and shows it. The second SaveSettings repeats the first.
     */
    public void onMuteWarnClicked(View view) {
        ((GlobalValue) getApplication()).iPopupTips = 1;
        Utils.SaveSettings((GlobalValue) getApplication(), this);
        findViewById(R.id.previewtip).setVisibility(View.VISIBLE);
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }

    /**
     * Mute icon and warning icon follow iAudioWhileRec: 0 shows the mute icon with no warning, and
     * 1 shows the unmute icon and the warning.
     */
    public void SetMuteImagIcon() {
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_mute);
            findViewById(R.id.mutewarnicon).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_unmute);
            findViewById(R.id.mutewarnicon).setVisibility(View.VISIBLE);
        }
    }

    public void onCameraMuteClicked(View view) {
        // Turning playback on restarts the activity so a fresh AudioThread picks up the flag.
        // Turning it off only updates the icon. The first turn-on also shows the tip once.
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((GlobalValue) getApplication()).iAudioWhileRec = 1;
            if (((GlobalValue) getApplication()).iPopupTips == 0) {
                ((GlobalValue) getApplication()).iPopupTips = 1;
                Utils.SaveSettings((GlobalValue) getApplication(), this);
                findViewById(R.id.previewtip).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.mutewarnicon).setVisibility(View.VISIBLE);

            onDestroy();
            finish();
            mRecording = false;
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            ((GlobalValue) getApplication()).iAudioWhileRec = 0;
            findViewById(R.id.mutewarnicon).setVisibility(View.GONE);
        }
        // These lines run in both branches, including on the instance that is finishing. The
        // handler is told the playback state directly.
        Utils.SaveSettings((GlobalValue) getApplication(), this);
        SetMuteImagIcon();
        UVCCameraHandler.SetAudioPlayBack(((GlobalValue) getApplication()).iAudioWhileRec);
    }

    // Removes the background dim and applies the selector dialog animation
    public void AnimateDialog(Dialog dialog) {
        Window dWindow = dialog.getWindow();
        dWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dWindow.setWindowAnimations(R.style.selectorDialog);
    }

    /**
     * iCameraFace indexes both Camera.open and camerafacelist, whose order is back then front.
     * Returns null when the camera cannot be opened, and mCameraInfo is filled only on success.
     */
    public Camera getCameraInstance(int cameraFace) {
        Camera c = null;
        try {
            c = Camera.open(cameraFace); // attempt to get a Camera instance
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraFace, mCameraInfo);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Opens the built-in camera and attaches one CameraPreview view. Both steps are skipped when
     * already done, so repeated calls are harmless.
     */
    public void ReadyPip() {
        if (mCamera == null) mCamera = getCameraInstance(((GlobalValue) getApplication()).iCameraFace);
        if (mCamera == null) {
            showAlert1(getString(R.string.cannot_found_camera), getString(R.string.OK));
            return;
        }

        if(mPreview==null) {
            mPreview = new CameraPreview(this, mCamera, mCameraInfo, this);
            ((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);
        }
    }

    /**
     * Removes the preview view before releasing the camera. Both fields are nulled so ReadyPip
     * opens afresh.
     */
    public void destoryPip() {
        try {
            if (mPreview != null) {
                ((FrameLayout) findViewById(R.id.camera_preview)).removeView(mPreview);
                mPreview = null;
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Acts only when the saved switch is 1. Callers set iCameraSwitch first, then call this. The
     * handler is told to composite the PIP image.
     */
    public void StartPip() {
        if (mCamera != null && ((GlobalValue) getApplication()).iCameraSwitch == 1) {
            mCamera.startPreview();
            if (mCameraHandler != null)
                mCameraHandler.setPipSwitch(1);
            ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip1);
        }
    }

    /**
     * Mirror of StartPip. It acts only when the switch is already 0.
     */
    public void StopPip() {
        try {
            if (mCamera != null && ((GlobalValue) getApplication()).iCameraSwitch == 0) {
                mCamera.stopPreview();
                if (mCameraHandler != null)
                    mCameraHandler.setPipSwitch(0);
                ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip);
            }
        } catch (Exception e) {

        }
    }

    public UVCCameraHandler getCameraHandler() {
        return mCameraHandler;
    }

    /**
     * Turning PIP off is immediate. Turning it on goes through PIPOptionDialog, is refused during
     * a Facebook session and needs camera permission. The early return skips the save.
     */
    public void onCameraPipClicked(View view) {
        if (((GlobalValue) getApplication()).iCameraSwitch == 1) {
            ((GlobalValue) getApplication()).iCameraSwitch = 0;
            StopPip();
            destoryPip();
        } else {
            if (currentlivemode == 1) {
                showAlert1(getString(R.string.pip_not_facebook), getString(R.string.OK));
                return;
            }
            if (checkPermissionCamera()) {
                PIPOptionDialog();
            }
        }
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }

    /**
     * Returns the index of the saved PIP size in the list, or -1 when the camera does not offer
     * it.
     */
    private int indexInPreviewSizeList(List<Camera.Size> PreviewSizeList) {
        for (int i = 0; i < PreviewSizeList.size(); i++) {
            Camera.Size size = PreviewSizeList.get(i);
            if (size.width == ((GlobalValue) getApplication()).iCameraWidth && size.height == ((GlobalValue) getApplication()).iCameraHeight) return i;
        }

        return -1;
    }

    // Picks the size closest to 640x480
    private int GetPropriateSizeMinimun(List<Camera.Size> PreviewSizeList) {
        // Any real score beats this starting value. Ties keep the earlier size.
        int margin = 10000000;
        // Starts at the last index, so an empty list returns -1. Callers check for an empty list
        // first.
        int index = PreviewSizeList.size()-1;
        for (int i = 0; i < PreviewSizeList.size(); i++) {
            Camera.Size size = PreviewSizeList.get(i);
            // The score adds the width and height gaps. For example, 720x480 scores 80+0 = 80 and
            // beats 640x360, which scores 0+120 = 120.
            if (Math.abs(size.width-640)+Math.abs(size.height-480)<margin) {
                margin = Math.abs(size.width-640)+Math.abs(size.height-480);
                index = i;
            }
        }

        return index;
    }

	// Preview sizes of the camera, limited to 1280x720
	private List<Camera.Size> getPreviewListFromCamera() {
		// The list is filtered in place, and i advances only when nothing was removed. For
		// example, [1920x1080, 1280x720] drops the first, and 1280x720 moves to index 0 and is
		// kept.
		List<Camera.Size> sizelist;
		sizelist = mCamera.getParameters().getSupportedPreviewSizes();
		for (int i = 0; i < sizelist.size(); ) {
			Camera.Size size = sizelist.get(i);
			if ((size.width > 1280) || (size.height > 720))
				sizelist.remove(i);
			else
				i++;
		}
		return sizelist;
	}

	/**
	 * Options for the built-in camera overlay: camera, resolution, position, opacity and chroma
	 * key. Each choice is saved at once. Start turns the overlay on.
	 */
	public void PIPOptionDialog() {
		final String[] camerafacelist = new String[]{getString(R.string.back_camera), getString(R.string.front_camera)};
		final String[] positionlist = {getString(R.string.top_left), getString(R.string.top_right), getString(R.string.bottom_left), getString(R.string.bottom_right)};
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
		// The camera must be open to list sizes. If ReadyPip failed, the dialog is not built.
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
		final TextView startpip = (TextView) d.findViewById(R.id.startpip);
		final CheckBox enablechromakey = (CheckBox) d.findViewById(R.id.enablechromakey);
		final View chromakey = d.findViewById(R.id.chromakey);
		final ImageButton chromakeywarn = (ImageButton) d.findViewById(R.id.chromakeywarn);
		cameraface.setText(camerafacelist[((GlobalValue) getApplication()).iCameraFace] + " \u25BC");
		cameraopacity.setText(((GlobalValue) getApplication()).iCameraAlpha + "% \u25BC");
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
				new ColorPickerDialog(MainActivity.this, colors).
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

		// An unsupported saved size is replaced by the one closest to 640x480.
		List<Camera.Size> previewSizelist = getPreviewListFromCamera();
		if (previewSizelist.size() == 0) {
			showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
			return;
		} else {
			if (indexInPreviewSizeList(previewSizelist) == -1) {
				int min = GetPropriateSizeMinimun(previewSizelist);
				((GlobalValue) getApplication()).iCameraWidth = previewSizelist.get(min).width;
				((GlobalValue) getApplication()).iCameraHeight = previewSizelist.get(min).height;
			}
		}
		camerares.setText(((GlobalValue) getApplication()).iCameraWidth + "X" + ((GlobalValue) getApplication()).iCameraHeight + " \u25BC");

		cameraposition.setText(positionlist[((GlobalValue) getApplication()).iCameraPosition] + " \u25BC");
		startpip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start saves the switch as 1 before StartPip, since StartPip checks it.
				if (checkPermissionCamera()) {
					((GlobalValue) getApplication()).iCameraSwitch = 1;
					Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
					ReadyPip();
					StartPip();
					d.dismiss();
				}
			}
		});

		// Resolution change reopens the camera, so the new size applies the next time it starts.
		camerares.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Camera.Size> previewSizelist = getPreviewListFromCamera();
				if (previewSizelist.size() == 0) {
					showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
					return;
				}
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
						destoryPip();
						ReadyPip();
					}
				});
			}
		});

		// Switching camera reopens it and rechecks the saved size. Here an unsupported size falls
		// back to the first in the list, not the one closest to 640x480.
		cameraface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(camerafacelist, new BaseActivity.ResultCallBack3() {
					@Override
					public void callback(int res) {
						((GlobalValue) getApplication()).iCameraFace = res;
						cameraface.setText(camerafacelist[((GlobalValue) getApplication()).iCameraFace] + " \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						destoryPip();
						ReadyPip();
						List<Camera.Size> previewSizelist = getPreviewListFromCamera();
						if (previewSizelist.size() == 0) {
							showAlert1(getString(R.string.enable_camera), getString(R.string.OK));
							return;
						} else {
							if (indexInPreviewSizeList(previewSizelist) == -1) {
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

		// Opacity picker in steps of 10, as in the watermark dialog, stored in iCameraAlpha.
		cameraopacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(MainActivity.this, R.style.selectorDialog);
				dialog.setContentView(R.layout.numberpickerdialog);

				final Button ok = (Button) dialog.findViewById(R.id.button1);
				final Button cancel = (Button) dialog.findViewById(R.id.button2);

				dialog.setTitle(getString(R.string.transparency));
				((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.transparency));
				((TextView) dialog.findViewById(R.id.unit)).setText("%");
				final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
				np.setMaxValue(opacitylist.length - 1);
				np.setMinValue(0);
				np.setDisplayedValues(opacitylist);
				np.setWrapSelectorWheel(false);
				for (int i = 0; i < opacitylist.length; i++) {
					if (Integer.parseInt(opacitylist[i]) == ((GlobalValue) getApplication()).iCameraAlpha) {
						np.setValue(i);
					}
				}
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Save
						((GlobalValue) getApplication()).iCameraAlpha = Integer.parseInt(opacitylist[np.getValue()]);
						cameraopacity.setText(((GlobalValue) getApplication()).iCameraAlpha + "% \u25BC");
						Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Cancel
						dialog.dismiss();
					}
				});

				dialog.show();
				CurOpeningDialog = dialog;
				AnimateDialog(CurOpeningDialog);
			}
		});

		d.show();
		CurOpeningDialog = d;
		AnimateDialog(CurOpeningDialog);
	}

	/**
	 * Collects the missing camera, storage, audio and location permissions and asks for them in
	 * one request with code 1002.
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
			ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(
					new String[permissionList.size()]), 1002);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1002:
				// Each denied permission gets a toast. Nothing is asked again, and the features
				// check again when used.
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
		/**
		 * Token from the Twitch OAuth redirect. The run method reads the channel's stream key and
		 * then the ingest servers with it.
		 */
		String access_token;

		public SetTwitchLiveThread(String access_token) {
			this.access_token = access_token;
		}

		/**
		 * Runs off the UI thread because it does network I/O. The finally block dismisses the
		 * progress dialog on every path, including the early return and exceptions.
		 */
		@Override
		public void run() {
			try {
				String channel = HttpRequest.QueryTwitchChannel(getString(R.string.twitch_client_id), access_token);
				if (channel != null && channel.length() != 0) {
					Log.e("MainActivity", "Twitch get channel");
					// The channel JSON gives the stream key for rtmpplaypath and the channel url
					// for LiveAddress.
					final JSONObject json = (JSONObject) new JSONTokener(channel).nextValue();
					// An account without the stream key gets no key here, and the alert below.
					rtmpplaypath = json.optString("stream_key", null);
					if (rtmpplaypath != null) {
						// Update streaming url.
						((GlobalValue) getApplication()).LiveAddress = json.getString("url");
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAlert1(getString(R.string.permission_twitch_account), getString(R.string.OK));
							}
						});
						return;
					}

					// The ingest list gives a name and a url_template per server. The dialog
					// offers them by name.
					String servers = HttpRequest.QueryTwitchServer(getString(R.string.twitch_client_id));
					if (servers != null && servers.length() != 0) {
						JSONObject jsonServer = new JSONObject(servers);
						JSONArray ingestArray = jsonServer.getJSONArray("ingests");
						int ingestCount = ingestArray.length();
						// Starts at the server flagged default. The loop below then moves to the
						// saved server name when one matches.
						int defaultindex = 0;
						final String[] twitchServerName = new String[ingestCount];
						final String[] twitchServerUrl = new String[ingestCount];
						for (int i = 0; i < ingestCount; i++) {
							JSONObject curJson = ingestArray.getJSONObject(i);
							if (curJson.getBoolean("default")) {
								defaultindex = i;
							}
							twitchServerName[i] = curJson.getString("name");
							twitchServerUrl[i] = curJson.getString("url_template");
						}

						for (int i = 0; i < ingestCount; i++) {
							if (((GlobalValue) getApplication()).TwitchServer.equals(twitchServerName[i])) {
								defaultindex = i;
							}
						}
						final int finalDefaultindex = defaultindex;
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
     * Fills province and city for the location watermark, first from the last known fix, then from
     * live updates.
     */
    public class GetLocationThread implements Runnable{
        @Override
        public void run() {
            try {
                // Waits 500 ms so connect setup goes first.
                Thread.sleep(500);
                // With location off, only watermark mode 3 (location) needs a position, so only
                // that mode warns the user.
                if(!isLocationEnabled(MainActivity.this)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(((GlobalValue) getApplication()).iWaterMarkIndex==3)
                                ToastUtil.showMessage(MainActivity.this, getString(R.string.enabled_gps), 3000);
                        }
                    });
                    return;
                }
                locationManager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                // Picks a low-power coarse provider. false means a disabled provider may be
                // returned.
                String provider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(provider);
                if(location!=null){
                    mLon=(float)location.getLongitude();
                    mLat=(float)location.getLatitude();

                    Geocoder mygeoCoder = new Geocoder(MainActivity.this, Locale.getDefault());
                    List<Address> addressList =mygeoCoder.getFromLocation(mLat,mLon, 1);
                    if (addressList != null && addressList.size() > 0)
                    {
                        Address address=addressList.get(0);
                        if(address.getAdminArea()!=null){
                            province=address.getAdminArea();
                        }
                        if(address.getLocality()!=null){
                            city=address.getLocality();
                        }
                        // The watermark is refreshed as soon as names are known, before the live
                        // updates below.
                        mCameraHandler.setWaterMark(province,city,((GlobalValue) getApplication()).iWaterMarkIndex,((GlobalValue) getApplication()).iWaterMarkAlpha,((GlobalValue) getApplication()).iWaterMarkPosition,((GlobalValue) getApplication()).iWaterMarkColor
                                ,((GlobalValue) getApplication()).iWaterMarkText,((GlobalValue) getApplication()).iWaterMarkImage);
                    }
                }
                // With or without a last known fix, updates are asked for. The listener is removed
                // before it is re-registered so repeated runs do not stack registrations. Updates
                // come at most every 1000 ms and after 10 m of movement, on the main looper: this
                // thread has none.
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(provider, 1000, 10, locationListener, Looper.getMainLooper());
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-second countdown for a GIF (recType 0) or a short video (recType 1). It updates the
     * progress bar and seconds left, finishes the capture once totaltime seconds have passed, and
     * then hides the progress views.
     */
    private class GifRecThread extends Thread {
        int recType;
        int totaltime;
        String filepath;

        public GifRecThread(int recType, int totaltime,String filepath) {
            this.recType = recType;
            this.totaltime = totaltime;
            this.filepath=filepath;
        }

        public void run() {
            // Blocks taps on the preview until the countdown ends.
            bRecGifFlag=true;
            // The loop runs totaltime + 1 times, one second apart; clearing mGifRecRunning ends it
            // early and skips the finishing step. With totaltime 10 and i 5, the bar shows 50% and
            // 5 seconds left.
            for (int i = 0; i <= totaltime && mGifRecRunning; i++) {
                final int finalI = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NumberProgressBar) findViewById(R.id.gifprogress)).setProgress(finalI * 100 / totaltime);
                        ((TextView) findViewById(R.id.reclefttime)).setText("" + (totaltime - finalI));
                    }
                });
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // the last second has passed
                if (i + 1 == totaltime) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // GIF: stop, wait 200 ms on the UI thread, then list the file if it is
                            // at least 51200 bytes and offer it in the result dialog.
                            if (recType == 0) {
                                mCameraHandler.stopGif();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                final Files file = new Files();
                                file.setType(1);
                                file.setPath(FileUtils.getFilePath(filepath));
                                file.setName(FileUtils.getFileName(filepath));
                                file.setSize(FileUtils.getFileSize(filepath));
                                file.setUuid(UUID.randomUUID().toString());
                                file.setLength(0);
                                if (file.getSize() >= 50 * 1024) {
                                    Utils.AddFileList((GlobalValue) getApplication(), MainActivity.this,file);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecVideoFinished(file);
                                        }
                                    }, 200);
                                }
                            } else {
                                // Short video: StartRecord(false) saves and lists the file and
                                // shows the dialog through stopRecordAndAddFiles.
                                if (bShortRecStatus) StartRecord(false);
                                filepath = MediaMuxerWrapper.getRecordingFilePath();
                            }
                        }
                    });
                }
            }
            // Clears the GIF flag and the handler fields, then hides the progress views on the UI
            // thread.
            bRecGifFlag=false;
            mGifRecHandler=null;
            mGifRecHandlerThread=null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.gifprogress).setVisibility(View.GONE);
                    findViewById(R.id.reclefttime).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Checks every 3 s, while mOchCountRunning holds, whether the handler's och count shows the
     * problem state, and toggles the och tip.
     */
    private class OchCountThread extends Thread {
        public OchCountThread() {

        }
        @Override
        public void run() {
            while (mOchCountRunning)
            {
                try {
                    sleep(3000);
                    // The count is read on every tick, before the skip conditions below.
                    int ochcount=mCameraHandler.getOchCount();
                    previewOchCount++;
                    // Ticks 1 and 2 after a preview start are skipped, so checks start about 9 s
                    // in.
                    if(previewOchCount<3)continue;
                    if(curDevice==null)continue;
                    // Only devices that Utils.IsOurFlintDevice accepts are checked.
                    if(!Utils.IsOurFlintDevice(curDevice))continue;
                    Log.e("MainActivity","ochcount:"+ochcount+",   mIsPreviewing:"+mIsPreviewing+",  bOchHasOccured: "+bOchHasOccured);
                    // A count of 2 to 59 during preview shows the tip once. For example, 5 shows
                    // it and 60 does nothing.
                    if((ochcount>1&&ochcount<60) && mIsPreviewing){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!bOchHasOccured){
                                    findViewById(R.id.helptip).setVisibility(View.GONE);
                                    findViewById(R.id.ochtip).setVisibility(View.VISIBLE);
                                    ShowPreviewControls(0);
                                    bOchHasOccured=true;
                                    Utils.ReportEventToFireBase((GlobalValue) getApplication(),"och","och is occur","error");
                                }
                            }
                        });
                    }
                    else if(ochcount<0){
                        // A negative count hides the tip and also sets bOchHasOccured, so it is
                        // not shown again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mIsPreviewing) {
                                    findViewById(R.id.ochtip).setVisibility(View.GONE);
                                    bOchHasOccured=true;
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts recording seconds and stops the recording on a size limit, low free space, or the
     * scheduled duration. Unregistered users are prompted after 600 seconds.
     */
    private class RecordCountThread extends Thread {
        public RecordCountThread(){
        }
        @Override
        public void run() {
            // Resets the counter at the start of each recording.
            timecount=0;
            while (mRecording)
            {
                try {
                    sleep(1000);
                    long fsize = FileUtils.getFileSize(MediaMuxerWrapper.getRecordingFilePath());
                    // Each stop branch finishes the file, explains why and swaps the controls
                    // back. The break at the bottom then ends this loop.
                    if(fsize >= 4242538496L && mRecording){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRecordAndAddFiles();
                                showAlert1(getString(R.string.exceed_limit), getString(R.string.OK));
                                ShowRecordingControls(0);
                                ShowPreviewControls(1);
                            }
                        });
                    }
                    else if(FileUtils.getFreeDiskSpace()<=50*1024 && mRecording){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRecordAndAddFiles();
                                showAlert1(getString(R.string.less_than_20), getString(R.string.OK));
                                ShowRecordingControls(0);
                                ShowPreviewControls(1);
                            }
                        });
                    }
                    else  if(((GlobalValue) getApplication()).iVideoDuration!=0&&timecount>=((GlobalValue) getApplication()).iVideoDuration*60 && mRecording&&!mLiving){
                        // iVideoDuration is in minutes, and 0 means no limit. For example, 5 stops
                        // at 300 counted seconds. Live sessions are never stopped this way.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRecordAndAddFiles();
                                showAlert1(getString(R.string.finished_as_scheduled)+((GlobalValue) getApplication()).iVideoDuration+getString(R.string.minutes), getString(R.string.OK));
                                ShowRecordingControls(0);
                                ShowPreviewControls(1);
                            }
                        });
                    }
                    else {
                        // Registered users, and anyone under 600 seconds, only get the counter
                        // advanced. continue skips the break, so counting goes on.
                        if(((GlobalValue) getApplication()).iRegistation!=0 || timecount<600){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    long starttimes = System.currentTimeMillis();
                                    ((TextView) findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(++timecount));
                                }
                            });
                            continue;
                        }
                        // Past 600 seconds an unregistered user is asked to register. The loop
                        // then breaks, so the counter stops whether or not they register. Cancel
                        // saves the recording.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert2(getString(R.string.regalert), getString(R.string.register), getString(R.string.cancel), new BaseActivity.ResultCallBack() {
                                    @Override
                                    public void callback(boolean result) {
                                        if (result) {
                                            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                                            MainActivity.this.startActivity(intent);
                                        } else {
                                            stopRecordAndAddFiles();
                                            ShowRecordingControls(0);
                                            ShowPreviewControls(1);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                // the timer only keeps running while the elapsed time is being shown
                break;
            }
        }
    }

	/**
	 * Opens the microphone while previewing to test for working audio. It sets bHasSound and, when
	 * iAudioWhileRec is 1, plays the input back at quarter volume. The loop ends when preview
	 * stops or recording starts, and the recorder is always released so the encoder can open it.
	 */
	private class AudioThread extends Thread {
		private static final String MIME_TYPE = "audio/mp4a-latm";
		private static final int SAMPLE_RATE = 44100;    // 44.1[KHz] is only setting guaranteed to be available on all devices.
		private static final int BIT_RATE = 128000;
		public static final int SAMPLES_PER_FRAME = 1024;	// AAC, bytes/frame/channel
		public static final int FRAMES_PER_BUFFER = 25; 	// AAC, frame/buffer/sec
		@Override
		public void run() {
            // Waits on MediaAudioEncoder before creating this recorder.
            MediaAudioEncoder.waitthreadterminate();
            long starttime = SystemClock.uptimeMillis();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // iAudioChannel 1 means mono. Any other value uses stereo for both input and playback.
            int iChannel=AudioFormat.CHANNEL_OUT_MONO;
            int iInChannel=AudioFormat.CHANNEL_IN_MONO;
            if(((GlobalValue) getApplication()).iAudioChannel!=1)iInChannel=AudioFormat.CHANNEL_IN_STEREO;
            if(((GlobalValue) getApplication()).iAudioChannel!=1)iChannel = AudioFormat.CHANNEL_OUT_STEREO;
			final int min_buffer_size = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, iInChannel,
				AudioFormat.ENCODING_PCM_16BIT);	// 2 = 16bits bytes/frame
            // 1024 * 25 = 25600 bytes. If the system minimum is larger, it is rounded up to a
            // multiple of 1024 plus one frame, times iAudioChannel. For example, a minimum of
            // 30000 gives 30720 for mono.
            int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
		    if (buffer_size < min_buffer_size)
				buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * ((GlobalValue) getApplication()).iAudioChannel;
			// Each read fills at most 1024 bytes, which is 512 16-bit samples.
			ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
			buf.order(ByteOrder.nativeOrder());

            try{
                if(((GlobalValue) getApplication()).iAudioSource==0)
                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            iInChannel, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                else
                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
                            iInChannel, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                // A recorder that failed to initialise is released and treated like a failed
                // creation.
                if (audioRecord!=null&&audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){
                    audioRecord.release();
                    audioRecord=null;
                }
            }
            catch(Exception ex)
            {
                audioRecord=null;
            }

            if(audioRecord != null){
                try {
                    if (mIsPreviewing) {
                        Log.v("MainActivity", "AudioThread:start audio recording");
                        audioRecord.startRecording();
                        try {
                            // Measures the time from thread start to recording start. 3000 ms or
                            // more counts as no working audio. For example, 120 ms sets bHasSound
                            // to 1.
                            long usedtime=SystemClock.uptimeMillis()-starttime;
                            Log.e("MainActivity","======usedtime======= :"+usedtime);
                            if(usedtime<3000){
                                bHasSound=1;

                                // Ends when preview stops or a recording starts, since StartRecord
                                // sets mRecording before joining this thread.
                                while (mIsPreviewing && !mRecording) {
                                    buf.clear();
                                    int readBytes=0;
                                    try{
                                        Log.e("MainActivity","==========================readBytes=========================");
                                        readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);
                                        Log.e("MainActivity","==========================readBytes========================= :"+readBytes);
                                    }
                                    catch(Exception ex){
                                        Log.e("MainActivity","======================================readBytes Errr===================================== :");
                                        break;
                                    }
                                    if (readBytes > 0) {
                                        // After clear, remaining() is the capacity, so temp holds
                                        // the full 1024 bytes.
                                        byte [] temp = new byte[buf.remaining()];
                                        buf.get(temp);

                                        // The bytes are read as little-endian 16-bit samples, then
                                        // cut to a quarter for playback.
                                        short[] newbuf=new short[temp.length/2];
                                        ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(newbuf);
                                        quarterVolume(newbuf,0,newbuf.length);

                                        // play the captured sound back while previewing
                                        if ((newbuf.length > 0)&&(((GlobalValue) getApplication()).iAudioWhileRec==1)) {
                                            // The playback track is created on first use at the
                                            // input rate and channel layout, and released in the
                                            // finally block below.
                                            if(localAudioTrack==null){
                                                localAudioTrack=new AudioTrack (AudioManager.STREAM_MUSIC, SAMPLE_RATE, iChannel, AudioFormat.ENCODING_PCM_16BIT,
                                                        AudioTrack.getMinBufferSize(SAMPLE_RATE, iChannel,AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                                                localAudioTrack.play();
                                            }
                                            localAudioTrack.write(newbuf,0, newbuf.length);
                                        }
                                    }
                                }
                            }
                            else {
                                // No working audio: no monitoring runs. onConnect will not start
                                // the probe again while bHasSound stays 0.
                                bHasSound = 0;
                            }
                        } finally {
                            if (localAudioTrack != null) {
                                localAudioTrack.stop();
                                localAudioTrack.release();
                                localAudioTrack=null;
                            }
                        }
					}
				} catch(Exception e) {
                    Log.e("MainActivity","======================AudioThread#run======================",e);
				} finally {
					// Releasing here is what lets StartRecord's join continue with the microphone
					// free. The field is nulled so onDisconnect does not stop it twice.
					try {
                        if (audioRecord != null) {
                            audioRecord.stop();
                            Log.e("MainActivity","======================audioRecord.stop();======================");
                            audioRecord.release();
                            Log.e("MainActivity","======================audioRecord.release();======================");
                            audioRecord=null;
                        }
                    } catch(final Exception e) {
					}
				}
			}
            Log.v("MainActivity", "=====================AudioThread:finished=======================");
		}
	}

}
