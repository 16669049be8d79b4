package com.renlavio.clonervision;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,GoogleApiClient.OnConnectionFailedListener,View.OnTouchListener {

    private UVCCameraHandler mCameraHandler;
	private boolean mIsPreviewing=false;
	private boolean mRecording=false;
	private boolean mLiving=false;

	AudioRecord audioRecord=null;
	AudioTrack localAudioTrack =null;
	int timecount=0;
    boolean bRecGifFlag=false;
    UsbDevice curDevice =null;
    private boolean mRunning2 = false;
    private HandlerThread thread3=null;
    private Handler mHandler3=null;

    private boolean mRunning3 = false;

    LocationManager locationManager;
    private float mLat=0,mLon=0;
    private String province="",city="";
    private boolean bShortRecStatus=false;
    private boolean bOchHasOccured=false;
    /**
     * -1 means not yet checked, 1 means the recorder started in time, and 0 means setup was too
     * slow.
     */
    private int bHasSound=-1;

    public int previewOchCount=0;

    public class GetLocationThread implements Runnable{
        @Override
        public void run() {
            try {
                Thread.sleep(500);
                // With location off, only watermark mode 2 needs a position, so only that mode
                // warns the user.
                if(!isOPen(MainActivity.this)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(((GlobalValue) getApplication()).iWaterMarkIndex==2)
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

                // Passing false lets a disabled provider be chosen, so the last known fix from it
                // can still be used.
                String provider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(provider);
                if(location!=null){
                    mLon=(float)location.getLongitude();
                    mLat=(float)location.getLatitude();

                    Geocoder mygeoCoder = new Geocoder(MainActivity.this, Locale.getDefault());
                    // The watermark is updated only when the geocoder returns an address; a
                    // failure there lands in the catch and leaves province and city as they were.
                    List<Address> addressList =mygeoCoder.getFromLocation(mLat,mLon, 1);
                    if (addressList != null && addressList.size() > 0)
                    {
                        Address adds=addressList.get(0);
                        if(adds.getCountryName()!=null){
                            province=adds.getAdminArea();
                        }
                        if(adds.getLocality()!=null){
                            city=adds.getLocality();
                        }
                        mCameraHandler.setWaterMark(province,city,((GlobalValue) getApplication()).iWaterMarkIndex,((GlobalValue) getApplication()).iWaterMarkAlpha,((GlobalValue) getApplication()).iWaterMarkPosition,((GlobalValue) getApplication()).iWaterMarkColor
                                ,((GlobalValue) getApplication()).iWaterMarkText,((GlobalValue) getApplication()).iWaterMarkImage);
                    }
                    // The listener is removed before it is re-registered so repeated runs do not
                    // stack registrations. Updates come at most every 1000 ms and after 10 m of
                    // movement.
                    locationManager.removeUpdates(locationListener);
                    locationManager.requestLocationUpdates(provider, 1000, 10, locationListener);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GifRecThread extends Thread {
        int flag;
        int totaltime;
        String filepath;

        public GifRecThread(int flag, int totaltime,String filepath) {
            this.flag = flag;
            this.totaltime = totaltime;
            this.filepath=filepath;
        }

        public void run() {
            bRecGifFlag=true;
            // The loop runs totaltime + 1 times, one second apart; clearing mRunning3 ends it
            // early and skips the finishing step. With totaltime 10 and i 5, the bar shows 50% and
            // 5 seconds left.
            for (int i = 0; i <= totaltime && mRunning3; i++) {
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
                            if (flag == 0) {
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
                                // Files under 51200 bytes are not added to the list and
                                // RecVideoFinished is not called for them.
                                if (file.getSize() >= 50 * 1024) {
                                    Utils.AddFileList((GlobalValue) getApplication(), MainActivity.this,file);
                                    Handler handler = new android.os.Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecVideoFinished(file);
                                        }
                                    }, 200);
                                }
                            } else {
                                if (bShortRecStatus) StartRecord(false);
                                // filepath is taken after the recording has stopped, so it names
                                // the file just written.
                                filepath = MediaMuxerWrapper.getRecordingFilePath();
                            }
                        }
                    });
                }
            }
            bRecGifFlag=false;
            // Clearing these lets a new GIF or short recording create a fresh thread.
            mHandler3=null;
            thread3=null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NumberProgressBar) findViewById(R.id.gifprogress)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.reclefttime)).setVisibility(View.GONE);
                }
            });
        }
    }

    private class OchCountThread extends Thread {
        public OchCountThread() {

        }
        @Override
        public void run() {
            while (mRunning2)
            {
                try {
                    sleep(3000);
                    int ochcount=mCameraHandler.getOchCount();
                    previewOchCount++;
                    // The first two polls are ignored, so detection starts on the third poll,
                    // about 9 s after the thread starts, which gives the preview time to settle.
                    if(previewOchCount<3)continue;
                    if(curDevice==null)continue;
                    if(!Utils.IsOurFlintDevice(curDevice))continue;
                    Log.e("MainActivity","ochcount:"+ochcount+",   mIsPreviewing:"+mIsPreviewing+",  bOchHasOccured: "+bOchHasOccured);
                    // A count from 2 to 59 while previewing shows the tip once; bOchHasOccured
                    // keeps it and the Firebase event from repeating.
                    if((ochcount>1&&ochcount<60) && mIsPreviewing){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!bOchHasOccured){
                                    ((RelativeLayout) findViewById(R.id.helptip)).setVisibility(View.GONE);
                                    ((RelativeLayout) findViewById(R.id.ochtip)).setVisibility(View.VISIBLE);
                                    ShowPreviewControls(0);
                                    bOchHasOccured=true;
                                    Utils.ReportEventToFireBase((GlobalValue) getApplication(),"och","och is occur","error");
                                }
                            }
                        });
                    }
                    else if(ochcount<0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mIsPreviewing) {
                                    ((RelativeLayout) findViewById(R.id.ochtip)).setVisibility(View.GONE);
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

    private class RecordCountThread extends Thread {
        public RecordCountThread(){
        }
        @Override
        public void run() {
            // timecount is reset here but only incremented on the UI thread, so the displayed time
            // lags the loop by one posted update.
            timecount=0;
            while (mRecording)
            {
                try {
                    sleep(1000);
                    long fsize = FileUtils.getFileSize(MediaMuxerWrapper.getRecordingFilePath());
                    // Checks run in this order each second: size cap, free space, scheduled
                    // length, then the registration limit. Whichever stop branch fires, the loop
                    // falls through to the break below, so the thread ends after one stop or
                    // alert.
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
                        // Without registration the counter only advances for the first 600 seconds
                        // (10 minutes); after that the alert is shown once and the thread exits.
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

	private class AudioThread extends Thread {
		private static final String MIME_TYPE = "audio/mp4a-latm";
		private static final int SAMPLE_RATE = 44100;    // 44.1[KHz] is only setting guaranteed to be available on all devices.
		private static final int BIT_RATE = 128000;
		public static final int SAMPLES_PER_FRAME = 1024;	// AAC, bytes/frame/channel
		public static final int FRAMES_PER_BUFFER = 25; 	// AAC, frame/buffer/sec
		@Override
		public void run() {
            MediaAudioEncoder.waitthreadterminate();
            // Timing starts after the wait above, so only recorder setup and startRecording count
            // toward the 3000 ms limit below.
            long starttime = SystemClock.uptimeMillis();
            // Audio priority keeps reads from falling behind the recorder buffer.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            int iChannel=AudioFormat.CHANNEL_OUT_MONO;
            int iInChannel=AudioFormat.CHANNEL_IN_MONO;
            if(((GlobalValue) getApplication()).iAudioChannel!=1)iInChannel=AudioFormat.CHANNEL_IN_STEREO;
            if(((GlobalValue) getApplication()).iAudioChannel!=1)iChannel = AudioFormat.CHANNEL_OUT_STEREO;
			final int min_buffer_size = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, iInChannel,
				AudioFormat.ENCODING_PCM_16BIT);	// 2 = 16bits bytes/frame
            // The default is 1024 × 25 = 25600 bytes. If the platform minimum is larger, it is
            // rounded up past the next multiple of 1024 and scaled by the channel setting. For
            // example, a minimum of 30000 gives (29 + 1) × 1024 = 30720, or 61440 with
            // iAudioChannel 2.
            int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
		    if (buffer_size < min_buffer_size)
				buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * ((GlobalValue) getApplication()).iAudioChannel;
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
                // A recorder that fails to initialise is released and nulled, as is one whose
                // constructor throws, and the thread then exits without touching audio.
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
                            long usedtime=SystemClock.uptimeMillis()-starttime;
                            Log.e("MainActivity","======usedtime======= :"+usedtime);
                            // If setup took 3 s or more, bHasSound becomes 0 and no samples are
                            // read. bHasSound stays -1 until this thread gets this far.
                            if(usedtime<3000){
                                bHasSound=1;

                                Check:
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
                                        // A read failure leaves the loop; the finally blocks still
                                        // release the track and the recorder.
                                        break Check;
                                    }
                                    if (readBytes > 0) {
                                        byte [] temp = new byte[buf.remaining()];
                                        buf.get(temp);

                                        // Samples are 16-bit little-endian PCM, so 1024 bytes give
                                        // 512 shorts.
                                        short[] newbuf=new short[temp.length/2];
                                        ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(newbuf);
                                        calc1(newbuf,0,newbuf.length);

                                        // play the captured sound back while previewing
                                        if ((newbuf.length > 0)&&(((GlobalValue) getApplication()).iAudioWhileRec==1)) {
                                            // The playback track is created lazily on the first
                                            // buffer and only when iAudioWhileRec is 1. Its
                                            // channel layout matches the input so samples can be
                                            // written unchanged.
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
					// Errors from stop or release are swallowed so the thread always reaches its
					// end and clears audioRecord.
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
