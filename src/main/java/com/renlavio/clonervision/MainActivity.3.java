package com.renlavio.clonervision;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.CameraViewInterface;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.UUID;

public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener
, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

	private UVCCameraHandler mCameraHandler;
	private USBMonitor mUSBMonitor;

	/**
	 * These are static, so the resolution and mode chosen by GetAllParam carry over to later
	 * instances of this activity. An unknown resolution index leaves the previous values
	 * unchanged.
	 */
	private static int PREVIEW_WIDTH = 1920;
	private static int PREVIEW_HEIGHT = 1080;
	private static int PREVIEW_MODE = 1;

	private static int CAPTURE_WIDTH = 1280;
	private static int CAPTURE_HEIGHT = 720;

	private static int VBITRATE = 5242880;

	Runnable GifRecRunable;
	Runnable OchCountRunable;
	Runnable RecordCountRunable;
	private boolean mIsPreviewing = false;
	private boolean mRecording = false;
	private boolean mLiving = false;
	private AudioThread mAudioThread = null;

	int timecount = 0;
	boolean bRecGifFlag = false;

	private HandlerThread thread1 = null;
	private Handler mHandler1 = null;

	private HandlerThread thread2 = null;
	private Handler mHandler2 = null;
	private boolean mRunning2 = false;

	private HandlerThread thread3 = null;
	private Handler mHandler3 = null;
	private boolean mRunning3 = false;

	private String province = "";	//水印省份简称
	private String city = "";	//水印县市简称

	private boolean bShowButtons = false;
	private boolean bShortRecStatus = false;
	private long exitTime = 0;  //记录退出时间

	private int bHasSound = -1;

	Dialog waterMarkDialog = null;

	MediaAudioEncoder.ResultCallBack dbcallback = null;

	private int currentlivemode = -1;

	private CameraViewInterface mUVCCameraView = null;

	public int previewOchCount = 0;

	private String saveTrimedIcon(Intent data)
	{
		String fileNameString = "";
		try{
			Uri mUri = data.getData();
			if(mUri != null){
				fileNameString = UriToPathUtil.getRealFilePath(MainActivity.this, mUri);

				if (waterMarkDialog != null) {
					File f = new File(fileNameString);
					if(f.exists())
					{
						Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
						// An image that cannot be decoded, or is larger than 1920x1080, is
						// rejected and the method returns "". This check runs only while
						// waterMarkDialog is set.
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

	private void startCameraView()
	{
		GetAllParam(0);
		MyLog.e("startCameraView ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
		mUVCCameraView = (CameraViewInterface)findViewById(R.id.camera_view);
		mUVCCameraView.setAspectRatio((float) PREVIEW_WIDTH / PREVIEW_HEIGHT);

		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel);
		mUSBMonitor.register();
	}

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

	@Override
	protected void onStart() {
		super.onStart();

		Log.v("MainActivity", "onStart:");

		startCameraView();
		(findViewById(R.id.helptip)).setVisibility(View.GONE);
		// The help layer appears after 1 s only if preview has not started by then.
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

		if(!mIsPreviewing){
			final List<UsbDevice> devices = getUSBMonitor().getDeviceList();
			// Permission is requested only for the first UVC device, after 100 ms. Failures are
			// ignored.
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

		// A new counting thread is created on every onStart. onStop quits it and clears the
		// handler.
		mRunning2 = true;
		OchCountRunable =new OchCountThread();
		thread2 = new HandlerThread("MyPlayerThread2");
		thread2.start();
		mHandler2 = new Handler(thread2.getLooper());
		mHandler2.post(OchCountRunable);

		StartPip();
	}

	@Override
	protected void onStop() {

		Log.v("MainActivity", "onStop:");

		// Order matters here. The recording is stopped while mCameraHandler still exists, because
		// stopRecordAndAddFiles calls stopRecording on it. stopCameraView runs last and releases
		// it.
		if (mCameraHandler != null) {
			mCameraHandler.close();
		}

		if (mUVCCameraView != null)
			mUVCCameraView.onPause();
		mIsPreviewing = false;

		mAudioThread = null;
		if (mRecording) {
			stopRecordAndAddFiles();
		}

		if(mHandler1!= null && thread1 != null){
			mHandler1.removeCallbacks(RecordCountRunable);
			thread1.getLooper().quit();
			mHandler1 = null;
			thread1 = null;
		}
		if(mHandler2!= null && thread2 != null){
			// The running flags are cleared before the loopers quit, so a loop already running can
			// see that it should end.
			mRunning2 = false;

			mHandler2.removeCallbacks(OchCountRunable);
			thread2.getLooper().quit();
			mHandler2 = null;
			thread2 = null;

		}
		if(mHandler3!= null && thread3 != null){
			mRunning3 = false;

			mHandler3.removeCallbacks(GifRecRunable);
			thread3.getLooper().quit();
			mHandler3 = null;
			thread3 = null;
		}

		stopCameraView();
		super.onStop();
	}

	//清理并销毁各种资源
	@Override
	public void onDestroy() {
		Log.v("MainActivity", "onDestroy:");

		// onBackPressed calls onDestroy directly before finish, so this can run twice. The null
		// checks in stopCameraView make the second release a no-op.
		stopCameraView();
		mUVCCameraView = null;

		destoryPip();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void GetLiveParam()
	{
		// An index outside 0..2 keeps the previous capture size, but the bitrate is always
		// overwritten.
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

		// Mode 0 takes the capture size from the normal video setting. Any other mode uses the
		// short video setting, whose indices 0..2 map to 320x240, 640x480 and 1280x720.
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
		if(mCameraHandler != null)
		{
			int nWaitTimes = 0;
			// Blocks the calling thread until the camera reports open, checking up to 30 times
			// with 29 sleeps of 100 ms (about 2.9 s). On timeout it returns true with the preview
			// fields still set from iVideoRes.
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

			List<com.serenegiant.usb.Size> sizes = UVCCameraHandler.getSupportedSizeList(1);

			List<com.serenegiant.usb.Size> sizes2 = UVCCameraHandler.getSupportedSizeList(0);
			int nPerDiff = Integer.MAX_VALUE;	//记录两种格式的差值绝对值
			int nPerMin = Integer.MAX_VALUE;	//当前的差值绝对值

			// This is computed after the iVideoRes switch, so the target is the configured
			// resolution and not the last size the camera chose.
			int srcPixel = PREVIEW_WIDTH*PREVIEW_HEIGHT;	//取得源分辨率像素值

			// Picks the size from list 1 whose pixel count is closest to the requested one. For a
			// 1280x720 request (921600 px), 1920x1080 differs by 1152000 and 1280x720 by 0, so
			// 1280x720 wins. Because the test is strict "<", the first of two equally close sizes
			// is kept.
			if (sizes != null)
			{
				for (com.serenegiant.usb.Size size1 : sizes) {
					nPerMin = Math.abs(size1.width * size1.height - srcPixel);
					if(nPerMin < nPerDiff)
					{
						sizeX = (int) size1.width;
						sizeY = (int) size1.height;
						nPerDiff = nPerMin;
					}
				}
			}

			// A zero size means list 1 was null or empty. In that case list 0 is searched instead
			// and PREVIEW_MODE becomes 0. If list 0 is also null, the iVideoRes size is kept with
			// mode 0.
			if(sizeX == 0 || sizeY == 0)
			{
				nPerDiff = Integer.MAX_VALUE;	//记录两种格式的差值绝对值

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
		return false;
	}

	private String GetTimeString(long duration){
		// The input is in milliseconds. For example, 3725000 becomes "01:02:05". Hours do not
		// wrap, so 100 h is shown as "100:00:00".
		duration = duration / 1000;
		long hour = (duration / 3600);
		long min = ((duration % 3600) / 60);
		long sec = (duration % 60);
		return String.format("%02d:%02d:%02d",hour,min,sec);
	}

	private void startPreview() {
		final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
		// Without a surface texture, preview is not started, but the counter is still reset.
		if (st != null)
			mCameraHandler.startPreview(new Surface(st));
		previewOchCount = 0;	//初始化
	}

	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	public void applyforusbpermission(UsbDevice device) {
		getUSBMonitor().requestPermission(device);
	}

	@Override
	public void onDialogResult(boolean canceled) {
		Log.v("MainActivity", "onDialogResult:canceled=" + canceled);
	}

	void calc1(final short[] buffer, final int offset, final int length) {
		for (int i = 0; i < length; i++) {
			// An arithmetic shift divides by 4, rounding toward negative infinity (-5 becomes -2).
			// The range offset to offset+length-1 must lie within the buffer.
			buffer[offset + i] = (short)(buffer[offset + i] >> 2);
		}
	}

	@Override
	public void onBackPressed(){
		if(bShowButtons)
		{
			ShowPreviewControls(0);
			return;
		}
	    // The first press always shows the hint, because exitTime starts at 0. A second press
	    // within 2000 ms exits. A press while the controls are shown only hides them.
	    if((System.currentTimeMillis() - exitTime) > 2000){
			ToastUtil.showMessage(this, getString(R.string.press_back_to_quit), 3000);
	        exitTime = System.currentTimeMillis();
	     } else {
				ToastUtil.CancelMessage();
				onDestroy();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
	     }
	}

	//onFileBrowserClick
	public void onFilesClicked(final View view) {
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

	public void StartRecord(boolean bStart)
	{
		if(bStart){
			((TextView) findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(0));
			((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.recorderanim)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.liveanim)).setVisibility(View.VISIBLE);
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

			mRecording = true;
			try {
				// The previous audio thread must end before recording starts. The join waits on
				// the UI thread.
				if(mAudioThread!=null){
					mAudioThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mAudioThread = null;
			this.mCameraHandler.startRecording(bHasSound);
			RecordCountRunable =new RecordCountThread();//new record thread
			thread1 = new HandlerThread("MyPlayerThread");
			thread1.start();
			mHandler1 = new Handler(thread1.getLooper());
			mHandler1.post(RecordCountRunable);
		}
		else{
			((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
			if (mRecording && this.mCameraHandler != null)
				stopRecordAndAddFiles();

			bShortRecStatus = false;

			if(mHandler1!= null && thread1 != null)
			{mHandler1.removeCallbacks(RecordCountRunable);thread1.getLooper().quit();mHandler1 = null;thread1 = null;	}//stop record thread

			// When stopping, this prepares capture and watermark settings for the next recording.
			// The audio thread is started only when bHasSound is exactly 1, and bHasSound starts
			// at -1.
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

	public void onRecordClicked(int nRecordMode) {
		// Recording starts only if the camera is open, both permissions are granted and no
		// recording is running.
		if (mCameraHandler.isOpened()
				&& checkPermissionWriteExternalStorage()
				&& checkPermissionAudio()
				) {

			if (!mCameraHandler.isRecording()) {

				StartRecord(true);

			}
		}
	}

	private void stopRecordAndAddFiles() {
		String recPath = MediaMuxerWrapper.getRecordingFilePath();
		try {
			// Together these sleeps block the caller for about 1 s around stopRecording. The path
			// is read before the recording stops, and the file details are read only after the
			// second sleep.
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

		final Files files = new Files();
		files.setType(0);  //0位视频
		files.setPath(FileUtils.getFilePath(recPath));
		files.setName(FileUtils.getFileName(recPath));
		files.setSize(FileUtils.getFileSize(recPath));
		String uuid = UUID.randomUUID().toString();
		files.setUuid(uuid);
		// A short recording gets one extra second added to its stored length.
		if(bShortRecStatus){
			timecount += 1;
		}
		files.setLength(timecount);    //时长
		Log.e("MainActivity", "==================> Length: " + timecount);
		// Files under 51200 bytes are not added to the file list and produce no message.
		if(files.getSize() >= (1024 * 50)){		//只添加大小不小于50K的文件
			Utils.AddFileList((GlobalValue)getApplication(), this, files);

			// When previewing, the finished file is reported after 200 ms. Otherwise a toast names
			// the saved file.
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
		bShortRecStatus = false;
		((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
	}

	//onSettingsClicked
	public void onSettingClicked(final View view)
	{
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
		// Taps are ignored during a GIF recording or while the tip layer is visible. Controls are
		// shown only while previewing.
		if(bRecGifFlag){
			return;
		}
		if(((RelativeLayout) findViewById(R.id.ochtip)).getVisibility() == View.VISIBLE)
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


	public void onHightRecordClicked(final View view) {
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "HightRecord button", "HightRecord button was clicked", "click");
		// This is ignored while a short recording is in progress.
		if(bShortRecStatus){
			return;
		}
		GetAllParam(0);
		MyLog.e("onHightRecordClicked ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
		this.mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT,VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel, ((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE, ((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);//set capture params
		onRecordClicked(0);

		((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.recorderanim)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.liveanim)).setVisibility(View.GONE);
	}


	public void onLowRecordClicked(final View view) {
		Utils.ReportEventToFireBase((GlobalValue)getApplication(), "LowRecord button", "LowRecord button was clicked", "click");

		// This is ignored while any recording is running. The short recording thread counts down
		// iShortVideoDuration.
		if (mRecording)
		{
			return;
		}
		GetAllParam(1);
		this.mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT,VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel, ((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE, ((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);//set capture params
		onRecordClicked(1);


		bShortRecStatus = true;

		mRunning3 = true;
		GifRecRunable =new GifRecThread(1,((GlobalValue)getApplication()).iShortVideoDuration,null);//new short record thread
		thread3 = new HandlerThread("MyPlayerThread3");
		thread3.start();
		mHandler3 = new Handler(thread3.getLooper());
		mHandler3.post(GifRecRunable);
		(findViewById(R.id.gifprogress)).setVisibility(View.VISIBLE);
		findViewById(R.id.reclefttime).setVisibility(View.VISIBLE);
		((NumberProgressBar) findViewById(R.id.gifprogress)).setProgress(0);
		(findViewById(R.id.helptip)).setVisibility(View.GONE);

		(findViewById(R.id.recordinglayout)).setVisibility(View.GONE);

		ShowPreviewControls(0);
	}
}
