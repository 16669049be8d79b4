package com.renlavio.clonervision;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.serenegiant.usb.CameraDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen that drives USB camera preview, still and GIF capture, live streaming and YouTube
 * sign-in. It receives stream connection results through RESConnectionListener.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    private static int CAPTURE_HEIGHT = 720;
    private static int CAPTURE_WIDTH = 1280;
    private static int PREVIEW_HEIGHT = 1080;
    private static int PREVIEW_MODE = 1;
    private static int PREVIEW_WIDTH = 1920;
    /**
     * 5242880 equals 5 × 1024 × 1024.
     */
    private static int VBITRATE = 5242880;

    Dialog CurOpeningDialog = null;

    // for USB Camera
    private UVCCameraHandler mCameraHandler;
    private boolean mIsPreviewing = false;
    private boolean mLiving = false;
    private HandlerThread thread3 = null;
    private Handler mHandler3 = null;
    private boolean mRunning3 = false;

    LocationManager locationManager;

    /**
     * Both stay 0 until a non-null location is received.
     */
    private float mLat = 0;
    private float mLon = 0;
    private String province = "";
    private String city = "";
    Runnable GifRecRunable;

    public String rtmpurl = "";
    public String rtmpplaypath = "";

    MediaAudioEncoder.ResultCallBack dbcallback = null;

    /**
     * The camera handler starts streaming first. GetAllParam and GetLiveParam run before
     * SetCaptureParam reads the static capture settings and the GlobalValue fields, and recording
     * starts last.
     */
    public void StartLive() {
        mCameraHandler.StartLive(rtmpurl, rtmpplaypath, this);
        mLiving = true;
        GetAllParam(0);
        GetLiveParam();
        UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
        StartRecord(true);
    }

    /**
     * A null camera handler is tolerated here, and recording is stopped in either case.
     */
    public void StopLive() {
        if (mCameraHandler != null) {
            mCameraHandler.StopLive();
        }
        StartRecord(false);
    }

    @Override
    public void onOpenConnectionResult(int i) {
        // Result 0 means the connection opened and the controls switch to recording mode. Any
        // other value ends the live session and alerts the user.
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
        // Write error 9 triggers a full reconnect. The session is stopped before it is started
        // again with the same rtmpurl and rtmpplaypath. The toast goes through runOnUiThread so it
        // shows on the UI thread whatever thread reports the error.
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
     * Does nothing unless the camera is open and external storage may be written.
     */
    public void onStaticSnapShotClicked(View view) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "SnapShot button", "SnapShot button was clicked", "click");
        if (mCameraHandler.isOpened() && checkPermissionWriteExternalStorage()) {
            GregorianCalendar greCalendar = new GregorianCalendar();
            // Millisecond precision keeps two snapshots taken within the same second from sharing
            // a name.
            String greDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(greCalendar.getTime());
            File file = new File(Environment.getExternalStorageDirectory(), "RenlaVio/snap/");
            String out = file.getAbsolutePath() + "/" + greDate + ".png";

            // iSnapShotFormat 0 gives a .jpg name and any other value keeps .png. The same value
            // goes to captureStill, so the extension follows the chosen format.
            if (((GlobalValue) getApplication()).iSnapShotFormat == 0) {
                out = file.getAbsolutePath() + "/" + greDate + ".jpg";
            }
            mCameraHandler.captureStill(((GlobalValue) getApplication()).iSnapShotFormat, out);
            // A final copy is needed so the delayed Runnable can capture the path.
            final String snapshotPath = out;

            // Register the snapshot in the file list once it has been written.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Files zfile = new Files();
                    zfile.setType(1);
                    zfile.setPath(FileUtils.getFilePath(snapshotPath));
                    zfile.setName(FileUtils.getFileName(snapshotPath));
                    // Waits for captureStill to produce a non-empty file, polling every 100 ms up
                    // to 500 times, which is at most about 50 s on top of the initial 300 ms
                    // delay. It stops at the first non-zero size.
                    for (int i = 0; i < 500; i++) {
                        if (FileUtils.getFileSize(snapshotPath) > 0) break;
                        try {
                            java.lang.Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    zfile.setSize(FileUtils.getFileSize(snapshotPath));
                    zfile.setUuid(UUID.randomUUID().toString());
                    zfile.setLength(0);
                    // A file still empty after the wait is never added to the list, so a failed
                    // capture leaves no entry.
                    if (zfile.getSize() != 0) {
                        Utils.AddFileList((GlobalValue) getApplication(), MainActivity.this, zfile);
                    }
                }
            }, 300);
            // The saved message is shown right away, before the delayed check confirms the file
            // exists.
            ToastUtil.showMessage(this, getString(R.string.the_recorded_file) + out + getString(R.string.has_been_saved), 3000);
        }
    }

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
        // iGifRes 0 gives 320x240 and 1 gives 480x320. Any other value falls back to 640x480.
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
        // GIF names have only second resolution, unlike snapshot names.
        String greDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(greCalendar.getTime());
        File file = new File(Environment.getExternalStorageDirectory(), "RenlaVio/gif/");
        String out = file.getAbsolutePath() + "/" + greDate + ".gif";

        mCameraHandler.startGif(w, h, out);

        // The running flag is set before the GIF runnable is posted. Each click starts a new
        // HandlerThread for it.
        mRunning3 = true;
        GifRecRunable = new GifRecThread(0, ((GlobalValue) getApplication()).iGifDuration, out);
        thread3 = new HandlerThread("MyPlayerThread3");
        thread3.start();
        mHandler3 = new Handler(thread3.getLooper());
        mHandler3.post(GifRecRunable);
        ((NumberProgressBar) findViewById(R.id.gifprogress)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.reclefttime)).setVisibility(View.VISIBLE);
        ((NumberProgressBar) findViewById(R.id.gifprogress)).setProgress(0);
        ((RelativeLayout) MainActivity.this.findViewById(R.id.helptip)).setVisibility(View.GONE);
        ShowPreviewControls(0);
    }

    /**
     * Acts only when the requested state differs from mIsPreviewing. Showing resets the help tip
     * and controls and closes any opening dialog, ignoring errors from that dismiss.
     */
    private void ShowPreviewControl(boolean bshow) {
        if (bshow) {
            if (!mIsPreviewing) {
                ((RelativeLayout) this.findViewById(R.id.helptip)).setVisibility(View.VISIBLE);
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
                ((RelativeLayout) this.findViewById(R.id.helptip)).setVisibility(View.GONE);
                ShowPreviewControls(1);
            }
        }
    }

    public boolean isOPen(final Context context) {
        // 获取位置管理服务
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 获取GPS信息
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        // Location counts as on when either the GPS or the network provider is enabled.
        if (!gps && !network) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null location is ignored and the listener stays registered. Updates are removed only once
     * a real fix arrives, even if geocoding then fails.
     */
    private void onGetGpsLocation(Location location) {
        if (location != null) {
            // Coordinates are narrowed to float, which keeps about 7 significant digits. For
            // example, 116.397128 becomes about 116.39713.
            mLon = (float) location.getLongitude();
            mLat = (float) location.getLatitude();
            Geocoder gc = new Geocoder(MainActivity.this, Locale.getDefault());
            List<Address> lstAddress = null;
            try {
                // On IOException the list stays null, so the watermark is not updated and province
                // and city keep their earlier values.
                lstAddress = gc.getFromLocation(mLat, mLon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (lstAddress != null && lstAddress.size() > 0) {
                Address adsLocation = lstAddress.get(0);
                if (adsLocation.getCountryName() != null)
                    province = adsLocation.getAdminArea();
                if (adsLocation.getLocality() != null)
                    city = adsLocation.getLocality();
                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
            }
            locationManager.removeUpdates(locationListener);
        }
    }

    public void openGPS() {
        Intent intent = new Intent();
        // If the location settings screen cannot be opened, the general settings screen is tried.
        // A failure there is ignored.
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

    public void AdjustBCC() {
        // Runs 1000 ms later and only when iEnableBCS is 1. A control is written only when the
        // stored value differs from the one the camera reports. Any exception skips the remaining
        // adjustments.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if ((mCameraHandler != null) && (((GlobalValue) getApplication()).iEnableBCS == 1)) {
                        // camera control ids: brightness, contrast, saturation
                        int b = mCameraHandler.getValue(0x80000001);
                        int c = mCameraHandler.getValue(0x80000002);
                        int s = mCameraHandler.getValue(0x80000008);
                        if (((GlobalValue) getApplication()).iBrightness != b) {
                            mCameraHandler.setValue(0x80000001, ((GlobalValue) getApplication()).iBrightness);
                        }
                        if (((GlobalValue) getApplication()).iContrast != c) {
                            mCameraHandler.setValue(0x80000002, ((GlobalValue) getApplication()).iContrast);
                        }
                        if (((GlobalValue) getApplication()).iSaturation != s) {
                            mCameraHandler.setValue(0x80000008, ((GlobalValue) getApplication()).iSaturation);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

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
     * Same as the two-argument form but with a custom title. The optional callback always receives
     * true.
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
     * Not cancelable, so the dialog closes only through a button. The callback, when given, gets
     * true for btn1 and false for btn2.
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

    GoogleAccountCredential credential;

    /**
     * The credential is rebuilt on every call. The sign-in result comes back with request code
     * 100.
     */
    public void LoginYouTube(View v) {
        String[] SCOPES = {"profile", "https://www.googleapis.com/auth/youtube"};
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        if (checkPlayServices()) {
            String serverClientId = getString(R.string.server_client_id);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(serverClientId)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, 100);
        } else {dismissProgress();
            showAlert1(getString(R.string.update_google_service), getString(R.string.OK));
        }
    }

    private void haveGooglePlayServices() {
        // The account picker opens only when no account has been selected yet.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    private void chooseAccount() {
        // request code 2: account picker
        startActivityForResult(credential.newChooseAccountIntent(), 2);
    }

    private boolean checkGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only user-recoverable errors show the dialog and return false. Any other non-success
        // status still returns true.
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
                        0);
                dialog.show();
            }
        });
    }

    private GoogleApiClient mGoogleApiClient;
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS counts as unavailable, including recoverable ones.
        if (result != ConnectionResult.SUCCESS) return false;
        return true;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("MainActivity", "onConnectionFailed");
    }

    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * On success the server auth code is exchanged for a token and a live event is created. On
     * failure the progress is dismissed and the user is alerted.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            final String AuthCode = acct.getServerAuthCode();
            acct.getIdToken();
            acct.getDisplayName();
            final String Email = acct.getEmail();

            Log.e("MainActivity", "===============> " + Email);
            // The account name is set before the background request because the YouTube client
            // built below authorizes through this credential.
            credential.setSelectedAccountName(Email);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String CLIENT_ID = getString(R.string.server_client_id);
                    String CLIENT_SECRET = getString(R.string.client_secret);
                    OkHttpClient client = new OkHttpClient();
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
                    // enqueue is asynchronous, so doInBackground returns "" at once and
                    // onPostExecute receives nothing useful. All results are handled in the OkHttp
                    // callbacks, which switch to the UI thread before touching dialogs.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }
                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                final String json = response.body().string();
                                Log.e("MainActivity", "youtube: token response received");
                                JSONObject jsonObject = new JSONObject(json);
                                Log.e("MainActivity", "jsonObject: OK");
                                // getString throws JSONException when the response has no
                                // access_token, for example an error body. That path only
                                // dismisses the progress and shows no alert.
                                String token = jsonObject.getString("access_token");
                                YouTube uTubeObj = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName("RenlaVio")
                                        .build();
                                try {
                                    Log.e("MainActivity", "youtube try to getLiveEvents:" + ((GlobalValue) getApplication()).cLiveTitle);
                                    Date currentTime = new Date();
                                    final String title = currentTime.toString();
                                    IngestionInfo ingestionInfo = YouTubeApi.getLiveEvents((GlobalValue) getApplication(), uTubeObj, ((GlobalValue) getApplication()).cLiveTitle, ((GlobalValue) getApplication()).cLiveDescription, ((GlobalValue) getApplication()).iLivePrivacy);
                                    // These two values are what StartLive later passes to the
                                    // camera handler, so they must be set before BeforeLiveDialog
                                    // is shown.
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
                                    Log.e("MainActivity", " UserRecoverableAuthIOException:" + e.getMessage());
                                    // request code 3: authorization
                                    startActivityForResult(e.getIntent(), 3);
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

}
