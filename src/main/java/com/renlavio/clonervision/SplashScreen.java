/*
 * Launch screen. It loads saved settings, adds one to the launch count and saves it, loads the
 * file list and the black list, logs device information, binds the registration-check service,
 * starts a background rating query and creates four storage folders. After two seconds it either
 * shows the rating dialog once or opens MainActivity. The query thread writes
 * GlobalValue.ratingParam and the delayed runnable reads it. If the reply has not arrived by then,
 * the field is still null and the dialog is skipped for that launch. The ratingshown flag connects
 * that runnable to onWindowFocusChanged.
 */
package com.renlavio.clonervision;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SplashScreen extends Activity {
    /**
     * Log tag for the device-information lines written by getAllSystemInfo and its helpers.
     */
    public static final String TAG = "Device informations.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Loading must come before the increment and save; otherwise the saved count would grow
        // from the default instead of the stored value.
        Utils.LoadSettings((GlobalValue) getApplication(), SplashScreen.this);
        ((GlobalValue) getApplication()).iUsedCount++;
        Utils.SaveSettings((GlobalValue) getApplication(), SplashScreen.this);
        Utils.LoadFileList((GlobalValue) getApplication(), SplashScreen.this);
        BlackList.LoadBlackList(SplashScreen.this);
        getAllSystemInfo();
        // Bound to the application: the registration check polls for as long as the process lives.
        getApplicationContext().bindService(new Intent(SplashScreen.this, CheckRegisterService.class), checkregisterservicecon, Context.BIND_AUTO_CREATE);
        // ratingParam arrives while the splash shows.
        new Thread(new CheckRattingThread()).start();

        // The folders sit under external storage; mkdirs also creates the RenlaVio parent, and
        // folders that already exist are skipped.
        File dir = new File(Environment.getExternalStorageDirectory() + "/RenlaVio/video");
        if (!dir.exists())
            dir.mkdirs();
        dir = new File(Environment.getExternalStorageDirectory() + "/RenlaVio/snap");
        if (!dir.exists())
            dir.mkdirs();
        dir = new File(Environment.getExternalStorageDirectory() + "/RenlaVio/gif");
        if (!dir.exists())
            dir.mkdirs();
        dir = new File(Environment.getExternalStorageDirectory() + "/RenlaVio/thumb");
        if (!dir.exists())
            dir.mkdirs();
        // After 2000 ms opens MainActivity and finishes the splash, so Back does not return here;
        // when the rating dialog is due, it shows instead and the splash waits under it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The rating dialog is shown once, from the launch count the server names on; the
                // splash stays under it and moves on when it gets the focus back.
                GlobalValue globalValue = (GlobalValue) getApplication();
                // All three must hold: the reply arrived, the dialog has not been shown before,
                // and the launch count reached the threshold. With count 5, the fifth launch
                // (iUsedCount 5 ≥ 5) shows the dialog, and the saved flag skips it on later
                // launches.
                if (globalValue.ratingParam != null && globalValue.iShowRattingFlag == 0 && globalValue.iUsedCount >= globalValue.ratingParam.count) {
                    globalValue.iShowRattingFlag = 1;
                    // The flag is saved before the dialog opens, so it stays shown-once even if
                    // the app is closed from the dialog.
                    Utils.SaveSettings(globalValue, SplashScreen.this);
                    Utils.ShowRatingDlg(SplashScreen.this);
                    ratingshown = true;
                    return;
                }
                Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                SplashScreen.this.startActivity(mainIntent);
                SplashScreen.this.finish();
            }

        }, 2000);
        // Runs right away in onCreate, not after the two-second delay.
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "launch", "launch", "launch");
    }

    /**
     * Stays false until the rating dialog is shown, so the splash's own first focus gain does not
     * jump to MainActivity.
     */
    boolean ratingshown = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && ratingshown) {
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
            finish();
        }
    }

    ServiceConnection checkregisterservicecon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CheckRegisterService.MsgBinder binder = (CheckRegisterService.MsgBinder) service;
            // The returned service is not used; binding with BIND_AUTO_CREATE is what creates the
            // service.
            binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Runs on its own thread, and its write to ratingParam races the two-second timer.
     */
    public class CheckRattingThread implements Runnable {
        @Override
        public void run() {
            try {
                String result = HttpRequest.QueryRatting();
                // A null or empty reply leaves ratingParam null, so the dialog is not offered on
                // this launch.
                if (result == null || result.length() == 0)
                    return;
                Gson gson = new GsonBuilder()
                        .create();
                ((GlobalValue) getApplication()).ratingParam = gson.fromJson(result, RatingParam.class);
                // Gson returns null for a JSON null reply; the fallback count of 10000000 launches
                // keeps the condition in run false in practice.
                if (((GlobalValue) getApplication()).ratingParam == null) {
                    ((GlobalValue) getApplication()).ratingParam = new RatingParam();
                    ((GlobalValue) getApplication()).ratingParam.count = 10000000;
                    ((GlobalValue) getApplication()).ratingParam.position = 0;
                }
            } catch (Exception e) {
                // Any failure, e.g. a network error or malformed JSON, is only printed and leaves
                // ratingParam as it was.
                e.printStackTrace();
            }
        }
    }

    // 手机系统信息
    public void getAllSystemInfo() {
        // Each result is only written to the log and never stored.
        getTotalMemory();
        MyLog.i(TAG, "------- getAvailMemory() :" + getAvailMemory());
        long info[] = getSDCardMemory();
        MyLog.i(TAG, "------- getSDCardMemory() size:" + info[1] + " total:" + info[0]);
        String[] cpuinfo = getCpuInfo();
        MyLog.i(TAG, "------- getCpuInfo() :" + cpuinfo[0] + cpuinfo[1]);
        String[] version = getVersion();
        MyLog.i(TAG, "------- getVersion() :" + version[0] + version[1] + version[2]);
    }

    /**
     * Logs every line of /proc/meminfo and returns nothing; read errors are ignored.
     */
    public void getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(memInfoPath);
            bufferedReader = new BufferedReader(fileReader, 8192);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                MyLog.i(TAG, "---" + line);
            }
            bufferedReader.close();
        } catch (IOException e) {
        }
    }

    // 获得可用内存
    public long getAvailMemory() {
        // 获得MemoryInfo对象
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 获得系统可用内存，保存在MemoryInfo对象上
        am.getMemoryInfo(mi);
        // Available system memory in bytes, as reported by ActivityManager.
        return mi.availMem;
    }

    // 获得SDCARD内存
    public long[] getSDCardMemory() {
        // Returns {total, available} in bytes; both stay 0 when external storage is not mounted.
        long[] sdCardInfo = new long[2];
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Size is block size times block count, e.g. 4096 × 1,000,000 = 4,096,000,000 bytes.
            long bSize = sf.getBlockSize();
            long bCount = sf.getBlockCount();
            long availBlocks = sf.getAvailableBlocks();
            sdCardInfo[0] = bSize * bCount;//总大小
            sdCardInfo[1] = bSize * availBlocks;//可用大小
        }
        return sdCardInfo;
    }

    // 获得当前手机cpu信息
    public String[] getCpuInfo() {
        String cpuInfoPath = "/proc/cpuinfo";
        String line = "";
        // Slot 0 gets the tokens of the first line from the third on, e.g. "Processor : ARMv7 rev
        // 1" gives "ARMv7 rev 1 ". Slot 1 gets the third token of the second line. Both stay empty
        // if the file cannot be read.
        String[] cpuInfo = {"", ""};
        String[] tokens;
        FileReader fr = null;
        BufferedReader localBufferedReader = null;
        try {
            fr = new FileReader(cpuInfoPath);
            localBufferedReader = new BufferedReader(fr, 8192);
            line = localBufferedReader.readLine();
            tokens = line.split("\\s+");
            for (int i = 2; i < tokens.length; i++) {
                cpuInfo[0] = cpuInfo[0] + tokens[i] + " ";
            }
            line = localBufferedReader.readLine();
            tokens = line.split("\\s+");
            cpuInfo[1] += tokens[2];
            localBufferedReader.close();
        } catch (IOException e) {
        }
        return cpuInfo;
    }

    // 获得当前手机Version信息
    public String[] getVersion() {
        String versionPath = "/proc/version";
        String[] tokens;
        // Slot 0 is the third token of the first line, e.g. "Linux version 4.14.1 ..." gives
        // "4.14.1"; it stays "null" if the read fails.
        String[] version = {"null", "null", "null", "null"};
        FileReader fr = null;
        BufferedReader localBufferedReader = null;
        try {
            fr = new FileReader(versionPath);
            localBufferedReader = new BufferedReader(fr, 8192);
            tokens = localBufferedReader.readLine().split("\\s+");
            version[0] = tokens[2];
            localBufferedReader.close();
        } catch (IOException e) {
        }
        // The Build fields are filled even when reading /proc/version fails.
        version[1] = Build.VERSION.RELEASE;// 当前使用的版本号
        version[2] = Build.MODEL;// 手机型号
        version[3] = Build.DISPLAY;// 系统版本标识
        return version;
    }
}
