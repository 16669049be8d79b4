/*
 * Static helpers for a capture app: they recognise attached USB capture hardware, format times and
 * file names, and show small dialogs. Their main job is to keep a shared GlobalValue object in
 * step with one private SharedPreferences file. LoadSettings and SaveSettings move the scalar
 * settings in and out of that file, and LoadFileList, SaveFileList and AddFileList keep the
 * recorded-file list there as JSON under its own key. The file-list helpers rely on
 * FileUtils.getFileSize to refresh each entry's size. The rest report analytics events through the
 * instance on GlobalValue, or read display, rotation and view state from the platform.
 */
package com.renlavio.clonervision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds no fields of its own; every method is static and works only on the arguments it is given,
 * the GlobalValue passed in, or platform services fetched from the Context.
 */
public class Utils {

    /**
     * Returns true as soon as any attached device matches one of the listed vendor/product pairs.
     * It returns false for an empty device list. It needs no USB permission, because it only reads
     * the IDs that the device list exposes.
     */
    public static boolean QueryDeviceFromUsb(Context context)
    {
        UsbManager usbManager;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Both the vendor ID and the product ID must match in the same pair; a matching vendor
        // with another product ID does not count.
        for (UsbDevice device : deviceList.values()) {
            // known capture device vendor/product ids
            if((device.getVendorId() == 0xEB1A && device.getProductId() == 0x8389)
                || (device.getVendorId() == 0xEB1A && device.getProductId() == 0x7D4)
                ||  (device.getVendorId() == 0x1B80 && device.getProductId() == 0xE5ED)
            )
                return true;
        }
        return false;
    }

    /**
     * Formats a signed count of seconds as hours, minutes and seconds, each at least two digits
     * wide. Hours are not wrapped at 24, so 90000 gives "25:00:00".
     */
    public static String SecondToTimeString(int duration)
    {
        String timestring = "";
        int hours;
        int mins;
        int secs;

        // For example, 3725 gives 3725 / 3600 = 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 %
        // 60 = 5 seconds, so "01:02:05".
        if(duration >= 0)
        {
            hours = duration / 3600;
            mins = (duration % 3600)/60;
            secs = duration % 60;
            timestring = String.format("%02d:%02d:%02d",hours,mins,secs);

        } else if(duration < 0)
        {
            // Negative input is split using its absolute value and then gets a leading minus, so
            // -3725 gives "-01:02:05" rather than Java's negative remainders.
            // Math.abs(Integer.MIN_VALUE) stays negative, so that single value would not format as
            // intended.
            hours = Math.abs(duration) / 3600;
            mins = (Math.abs(duration) % 3600)/60;
            secs = Math.abs(duration) % 60;
            timestring = String.format("-%02d:%02d:%02d",hours,mins,secs);
        }
        return timestring;
    }

    /**
     * Builds a recording name from the current local time, to the second. Two calls within the
     * same second return the same name.
     */
    public static String GetFileNameString()
    {
        String filename;

        // Month comes before day and year, so names sort by month rather than chronologically once
        // more than one year is present.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("MMddyyyyHHmmss");
        String time = df.format(new Date(System.currentTimeMillis()));
        filename = "HCWH"+time + ".mp4";

        return filename;
    }

    /**
     * Copies each persisted setting into the matching GlobalValue field, using the literal default
     * when a key has never been saved. Keys are string resources, so a renamed resource silently
     * falls back to defaults.
     */
    public static void LoadSettings(GlobalValue globalValue, Context context)
    {
        // Uses the same preferences file name and mode as SaveSettings and the file-list methods,
        // so all of them share one store.
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Keys must keep the same type as SaveSettings writes them: SharedPreferences getters
        // throw ClassCastException when a key holds a value of another type.
        globalValue.iEnableBCS = sharedPref.getInt(context.getString(R.string.enablebcs), 0);
        globalValue.iBrightness = sharedPref.getInt(context.getString(R.string.brightness), 50);
        globalValue.iContrast = sharedPref.getInt(context.getString(R.string.contrast), 50);
        globalValue.iSaturation = sharedPref.getInt(context.getString(R.string.saturation), 50);

        globalValue.iAudioChannel = sharedPref.getInt(context.getString(R.string.audiochannel), 1);
        globalValue.iAudioWhileRec = sharedPref.getInt(context.getString(R.string.audiowhilerec), 0);
        globalValue.iAudioSource = sharedPref.getInt(context.getString(R.string.audiosource), 0);

        globalValue.iVideoRes = sharedPref.getInt(context.getString(R.string.videores), 1);
        globalValue.iVideoBitrate = sharedPref.getInt(context.getString(R.string.videobitrate), 4000);
        globalValue.iVideoDuration = sharedPref.getInt(context.getString(R.string.videoduration), 0);

        globalValue.iShortVideoRes = sharedPref.getInt(context.getString(R.string.shortvideores), 0);
        globalValue.iShortVideoBitrate = sharedPref.getInt(context.getString(R.string.shortvideobitrate), 500);
        globalValue.iShortVideoDuration = sharedPref.getInt(context.getString(R.string.shortvideoduration), 10);

        globalValue.iSnapShotFormat = sharedPref.getInt(context.getString(R.string.snapformat), 0);

        globalValue.iGifRes = sharedPref.getInt(context.getString(R.string.gifres), 0);
        globalValue.iGifDuration = sharedPref.getInt(context.getString(R.string.gifduration), 10);

        globalValue.iLiveRes = sharedPref.getInt(context.getString(R.string.liveres), 1);
        globalValue.iLiveBitrate = sharedPref.getInt(context.getString(R.string.livebitrate), 500);
        globalValue.iLivePrivacy = sharedPref.getInt(context.getString(R.string.liveprivacy), 0);
        globalValue.iLiveSaveOption = sharedPref.getInt(context.getString(R.string.livesave), 0);
        globalValue.cLiveTitle = sharedPref.getString(context.getString(R.string.livetitle), "Welcome my channel");
        globalValue.cLiveDescription =  sharedPref.getString(context.getString(R.string.livedescription), "The broacast is encoded by AcmeCapture.");

        globalValue.iWaterMarkAlpha = sharedPref.getInt(context.getString(R.string.watermarkaplpha), 100);
        globalValue.iWaterMarkPosition = sharedPref.getInt(context.getString(R.string.watermarkposition), 1);
        // Colour defaults are packed ARGB ints, stored through putInt like any other number.
        globalValue.iWaterMarkColor = sharedPref.getInt(context.getString(R.string.watermarkcolor), Color.YELLOW);
        globalValue.iWaterMarkIndex = sharedPref.getInt(context.getString(R.string.watermarkindex), 4);
        globalValue.iWaterMarkText = sharedPref.getString(context.getString(R.string.watermarktext), "Water mark.");
        globalValue.iWaterMarkImage = sharedPref.getString(context.getString(R.string.watermarkimage), "");

        globalValue.iEffectIndex = sharedPref.getInt(context.getString(R.string.effectindex), 9);

        globalValue.iPenColor = sharedPref.getInt(context.getString(R.string.pencolor), Color.rgb(42, 0, 255));
        globalValue.iPenSize = sharedPref.getInt(context.getString(R.string.pensize), 2);

        globalValue.iShowRattingFlag = sharedPref.getInt(context.getString(R.string.rattingflag), 0);
        globalValue.iUsedCount = sharedPref.getInt(context.getString(R.string.usedcount), 0);

        globalValue.iPopupTips = sharedPref.getInt(context.getString(R.string.pupuptips), 0);

        globalValue.TwitchServer = sharedPref.getString(context.getString(R.string.twitchserver), "");
        globalValue.CustomRtmpUrl =  sharedPref.getString(context.getString(R.string.customrtmpurl), "rtmp://");
        globalValue.CustomStreamKey = sharedPref.getString(context.getString(R.string.customrtmpkey), "");

        globalValue.iCameraFace = sharedPref.getInt(context.getString(R.string.cameraface), 1);
        globalValue.iCameraPosition = sharedPref.getInt(context.getString(R.string.cameraposition), 3);
        globalValue.iCameraWidth = sharedPref.getInt(context.getString(R.string.camerawidth), 640);
        globalValue.iCameraHeight = sharedPref.getInt(context.getString(R.string.cameraheight), 480);
        globalValue.iCameraAlpha = sharedPref.getInt(context.getString(R.string.cameraopacity), 100);
        globalValue.iCameraEnableChromaKey = sharedPref.getInt(context.getString(R.string.cameraenablechromakey), 0);
        globalValue.iCameraChromaKey = sharedPref.getInt(context.getString(R.string.camerachromakey), Color.GREEN);
        globalValue.iRegistation = sharedPref.getInt(context.getString(R.string.registration), 0);
    }

    /**
     * Mirrors LoadSettings key for key, writing every field back in one editor transaction. Any
     * field added to one method needs the same key added to the other, or it will not survive a
     * restart.
     */
    public static void SaveSettings(GlobalValue globalValue, Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(context.getString(R.string.enablebcs),globalValue.iEnableBCS );
        editor.putInt(context.getString(R.string.brightness),globalValue.iBrightness );
        editor.putInt(context.getString(R.string.contrast),globalValue.iContrast );
        editor.putInt(context.getString(R.string.saturation),globalValue.iSaturation );

        editor.putInt(context.getString(R.string.audiochannel),globalValue.iAudioChannel );
        editor.putInt(context.getString(R.string.audiowhilerec),globalValue.iAudioWhileRec );
        editor.putInt(context.getString(R.string.audiosource),globalValue.iAudioSource );

        editor.putInt(context.getString(R.string.videores),globalValue.iVideoRes );
        editor.putInt(context.getString(R.string.videobitrate),globalValue.iVideoBitrate );
        editor.putInt(context.getString(R.string.videoduration),globalValue.iVideoDuration );

        editor.putInt(context.getString(R.string.shortvideores),globalValue.iShortVideoRes );
        editor.putInt(context.getString(R.string.shortvideobitrate),globalValue.iShortVideoBitrate );
        editor.putInt(context.getString(R.string.shortvideoduration),globalValue.iShortVideoDuration );

        editor.putInt(context.getString(R.string.snapformat),globalValue.iSnapShotFormat );


        editor.putInt(context.getString(R.string.gifres),globalValue.iGifRes );
        editor.putInt(context.getString(R.string.gifduration),globalValue.iGifDuration );

        editor.putInt(context.getString(R.string.liveres),globalValue.iLiveRes );
        editor.putInt(context.getString(R.string.livebitrate),globalValue.iLiveBitrate);
        editor.putString(context.getString(R.string.livetitle), globalValue.cLiveTitle);
        editor.putString(context.getString(R.string.livedescription),globalValue.cLiveDescription );
        editor.putInt(context.getString(R.string.liveprivacy),globalValue.iLivePrivacy );
        editor.putInt(context.getString(R.string.livesave),globalValue.iLiveSaveOption );

        editor.putInt(context.getString(R.string.watermarkaplpha),globalValue.iWaterMarkAlpha );
        editor.putInt(context.getString(R.string.watermarkposition),globalValue.iWaterMarkPosition );
        editor.putInt(context.getString(R.string.watermarkcolor),globalValue.iWaterMarkColor );
        editor.putInt(context.getString(R.string.watermarkindex),globalValue.iWaterMarkIndex );
        editor.putString(context.getString(R.string.watermarktext),globalValue.iWaterMarkText );
        editor.putString(context.getString(R.string.watermarkimage),globalValue.iWaterMarkImage );

        editor.putInt(context.getString(R.string.effectindex),globalValue.iEffectIndex );

        editor.putInt(context.getString(R.string.pencolor),globalValue.iPenColor );
        editor.putInt(context.getString(R.string.pensize),globalValue.iPenSize );

        editor.putInt(context.getString(R.string.rattingflag),globalValue.iShowRattingFlag );
        editor.putInt(context.getString(R.string.usedcount),globalValue.iUsedCount );

        editor.putInt(context.getString(R.string.pupuptips),globalValue.iPopupTips );

        editor.putString(context.getString(R.string.twitchserver),globalValue.TwitchServer);
        editor.putString(context.getString(R.string.customrtmpurl),globalValue.CustomRtmpUrl );
        editor.putString(context.getString(R.string.customrtmpkey),globalValue.CustomStreamKey );

        editor.putInt(context.getString(R.string.cameraface),globalValue.iCameraFace );
        editor.putInt(context.getString(R.string.cameraposition),globalValue.iCameraPosition );
        editor.putInt(context.getString(R.string.camerawidth),globalValue.iCameraWidth);
        editor.putInt(context.getString(R.string.cameraheight),globalValue.iCameraHeight);
        editor.putInt(context.getString(R.string.cameraopacity),globalValue.iCameraAlpha);
        editor.putInt(context.getString(R.string.cameraenablechromakey),globalValue.iCameraEnableChromaKey);
        editor.putInt(context.getString(R.string.camerachromakey),globalValue.iCameraChromaKey);
        editor.putInt(context.getString(R.string.registration),globalValue.iRegistation);

        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        editor.commit();
    }

    /**
     * Rebuilds GlobalValue.FilesList from the JSON string SaveFileList stored, then refreshes each
     * entry's size from disk. It replaces the list object rather than filling it, so other code
     * holding the old list reference will not see the loaded entries.
     */
    public static void LoadFileList(GlobalValue globalValue, Activity activity)
    {
        try {

            SharedPreferences sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String FilesListString = sharedPref.getString(activity.getString(R.string.filelist), null);
            // The list is cleared first, so a missing key, an empty string or a parse failure all
            // leave the list empty.
            globalValue.FilesList.clear();

            if(FilesListString == null || FilesListString.length() == 0)
            {
            }
            else
            {
                Gson gson = new GsonBuilder().create();
                // TypeToken captures the generic ArrayList<Files> type, so Gson builds Files
                // objects instead of generic maps.
                globalValue.FilesList = gson.fromJson(FilesListString, new TypeToken<ArrayList<Files>>(){}.getType());
                // Gson returns null for a JSON literal null, and this falls back to an empty list
                // so later calls to size() and add() still work.
                if(globalValue.FilesList == null)
                {
                    globalValue.FilesList = new ArrayList<Files>();
                }
            }

            AdjustFileListSize(globalValue);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the whole in-memory list and overwrites the stored JSON. The order of the list is
     * kept, which for AddFileList means newest first.
     */
    public static void SaveFileList(GlobalValue globalValue, Context context)
    {
        Gson gson = new GsonBuilder().create();
        String jsonstring = gson.toJson(globalValue.FilesList);
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.filelist), jsonstring);
        editor.commit();
    }

    /**
     * Returns false when an entry with the same name already exists, after refreshing that entry's
     * size and length, and true after adding a new entry. Matching is by name alone, so the same
     * name in another path counts as a duplicate.
     */
    public static boolean AddFileList(GlobalValue globalValue, Context context, Files file)
    {
        int i = 0;
        for(i = 0; i < globalValue.FilesList.size(); i++)
        {
            Files fileitem = globalValue.FilesList.get(i);
            // The null check on the stored name avoids a NullPointerException; a new file with a
            // null name never matches and is always added.
            if(fileitem.getName() != null && fileitem.getName().equals(file.getName()))
            {
                break;
            }
        }

        boolean result = true;
        // When the loop ran to the end without a break, i equals the list size, which is how the
        // method tells "not found" apart from a match.
        if(i < globalValue.FilesList.size()) //file already exists
        {
            Files existedfile = globalValue.FilesList.get(i);
            // Path and name are joined with no separator added, so stored paths are expected to
            // carry their own trailing separator.
            existedfile.setSize(FileUtils.getFileSize(existedfile.getPath()+existedfile.getName()));
            existedfile.setLength(file.getLength());

            // Unlike the insert branch, this branch updates the entry only in memory and does not
            // call SaveFileList.
            result = false;
        } else
        {
            // A fresh Files object is filled field by field instead of storing the caller's
            // object. The size is read from disk rather than taken from the argument.
            Files item = new Files();
            item.setType(file.getType());
            item.setName(file.getName());
            item.setPath(file.getPath());
            item.setLength(file.getLength());
            item.setSize(FileUtils.getFileSize(item.getPath()+item.getName()));
            item.setUuid(file.getUuid());
            // Inserting at index 0 keeps the newest file first, and the list is saved at once.
            globalValue.FilesList.add(0, item);

            result = true;

            SaveFileList(globalValue, context);
        }

        return result;
    }

    /**
     * Re-reads every entry's size from disk, so entries whose files changed or vanished get
     * whatever FileUtils.getFileSize reports for them.
     */
    public static void AdjustFileListSize(GlobalValue globalValue)
    {
        for(int i =0; i < globalValue.FilesList.size(); i++)
        {
            Files file = globalValue.FilesList.get(i);
            file.setSize(FileUtils.getFileSize(file.getPath()+file.getName()));
        }
    }

    /**
     * Sums the cached sizes without touching disk, so it is only as current as the last
     * AdjustFileListSize or AddFileList call. An empty list gives 0.
     */
    public static long CalFileListSize(GlobalValue globalValue)
    {
        long size = 0;
        for(int i =0; i < globalValue.FilesList.size(); i++)
        {
            Files file = globalValue.FilesList.get(i);
            size += file.getSize();
        }
        return size;
    }

    /**
     * Receives the editor dialog result: true with the entered text on OK, or false with an empty
     * string on cancel.
     */
    public interface ResultCallBack2{
        public void callback(boolean isOk, String result);
    }

    /**
     * Shows a single-line text editor in a dialog with a custom title, pre-filled with content.
     * The result is delivered only through the callback, never as a return value.
     */
    public static void StartEditer(final String title, final String content, final Context context, final ResultCallBack2
            callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTextSize(22);
        tv.setPadding(30,20,10,20);

        builder.setCustomTitle(tv);
        final EditText input = new EditText(context);
        input.setText(content);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to its full-screen extract
        // editor, which it may otherwise do in landscape.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSingleLine();
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(20,20,20,20);
        container.addView(input, lp);
        builder.setView(container);

        builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Empty input only shows a toast and does not call the callback, so the caller is
                // never handed an empty result from the OK button.
                if(TextUtils.isEmpty(input.getText().toString())){
                    Toast.makeText(context, R.string.should_not_empty, Toast.LENGTH_SHORT).show();
                } else{
                    dialog.dismiss();
                    if(callback != null){
                        callback.callback(true, input.getText().toString());
                    }
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(callback != null){
                    callback.callback(false, "");
                }
            }
        });

        AlertDialog alert = builder.create();
        // The keyboard is not opened automatically when the dialog appears. getWindow is only
        // usable here because create has already built the dialog.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alert.show();
    }

    /**
     * Accepts only a 34-character string that starts with one of two fixed prefixes and has dashes
     * at indices 6, 13, 20 and 27. That layout is six characters, then four groups of a dash plus
     * six characters (6 + 4 × 7 = 34). No other characters are checked.
     */
    public static boolean CheckSN(String SN)
    {
        boolean result = false;
        if(SN == null || SN.length() != 34)
            return false;
        // The length check above guarantees at least 28 characters, so these substring and charAt
        // calls cannot go out of range.
        String begining = SN.substring(0, 4);
        if(begining.equals("DA02") || begining.equals("DA03"))
            result = true;
        else
            return false;
        if(!(SN.charAt(6) == '-' && SN.charAt(13) == '-' && SN.charAt(20) == '-' && SN.charAt(27) == '-'))
        {
            result = false;
        }
        return result;
    }

    /**
     * Logs an analytics event named by CustomiseName with the command and full text as parameters.
     * GlobalValue.mFirebaseAnalytics must already be set, or this throws.
     */
    public static void ReportEventToFireBase(GlobalValue globalValue, String Command, String FullText,
                                             String CustomiseName){
        Bundle params = new Bundle();
        params.putString("Command", Command);
        params.putString("full_text", FullText);
        globalValue.mFirebaseAnalytics.logEvent(CustomiseName, params);
    }

    /**
     * Logs a fixed "campaign_details" event; source and medium are constants, and only campaign
     * and content vary per call.
     */
    public static void ReportCampaignToFireBase(GlobalValue globalValue, String Campaign, String Content){
        Bundle params = new Bundle();
        params.putString("source", "CA_app");
        params.putString("medium", "CA_app_popup");
        params.putString("campaign", Campaign);
        params.putString("content", Content);
        globalValue.mFirebaseAnalytics.logEvent("campaign_details", params);
    }

    /**
     * Sets a user property that later analytics events carry, rather than logging an event.
     */
    public static void ReportUserPropertyToFireBase(GlobalValue globalValue, String Property, String Value){
        globalValue.mFirebaseAnalytics.setUserProperty(Property, Value);
    }

    /**
     * Derives a stable UUID-formatted string from three device identifiers instead of generating a
     * random one. The same inputs always give the same string.
     */
    public static String getUUID(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null identifier into the text "null", so hashCode below
        // never sees a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The high 64 bits are the Android ID hash, sign-extended from int. The low 64 bits put
        // the device-ID hash in the upper half, and the SIM-serial hash masked to 32 unsigned bits
        // in the lower half. Without the mask, a negative serial hash would sign-extend and
        // overwrite the device-ID bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        String uniqueId = deviceUuid.toString();
        return uniqueId;
    }

    /**
     * Builds and shows a rating dialog whose threshold of 4 decides which of the two listeners
     * below runs. The colour arguments are resource IDs, not colour values.
     */
    public static void ShowRatingDlg(final Context context){
        new RatingDialog.Builder(context)
                .threshold(4)
                .title(context.getString(R.string.how_your_experince))
                .titleTextColor(R.color.appgraytextcolor)
                .positiveButtonText(context.getString(R.string.not_now))
                .positiveButtonTextColor(R.color.RED)
                .negativeButtonText(context.getString(R.string.never))
                .negativeButtonTextColor(R.color.RED)
                .formTitle(context.getString(R.string.submit_feedback))
                .formHint(context.getString(R.string.tell_improve))
                .formSubmitText(context.getString(R.string.submit))
                .formCancelText(context.getString(R.string.cancel))
                .ratingBarColor(R.color.RED)
                .playstoreUrl("https://microsoft.com")
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        // The dialog is dismissed before any browser launch, and a missing browser
                        // is ignored here, so the tap simply closes the dialog.
                        ratingDialog.dismiss();
                        final Uri uri = Uri.parse("https://microsoft.com");
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }catch (ActivityNotFoundException e){
                        }
                    }
                })
                .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                    @Override
                    public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        ratingDialog.dismiss();
                        // The feedback link carries the OS release, device model and the getUUID
                        // value as query parameters, so the receiving page can identify the device
                        // and app build.
                        final Uri uri = Uri.parse("https://www.acme-capture.example/app/feedback?" +
                                "AppName="+"CV"+
                                "&AppVersion="+"104"+
                                "&OS="+Build.VERSION.RELEASE+
                                "&Mode="+Build.MODEL+
                                "&UID="+getUUID(context) );
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {

                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                }).build().show();
    }

    /**
     * Matches only when product ID, vendor ID and the exact product name string all agree. The
     * name is checked for null first because devices may report no product string.
     */
    public static boolean IsOurFlintDevice(final UsbDevice usbDevice){

        if(usbDevice.getProductId() == 11417
                && usbDevice.getVendorId() == 7119 && usbDevice.getProductName() != null
                && usbDevice.getProductName().equals("CA FLINT")){
            return true;
        }

        return false;

    }

    /**
     * Checks only the device-level class and subclass; a device that declares its class per
     * interface instead will return false.
     */
    public static boolean IsUVCDevice(UsbDevice usbDevice){
        if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC
                && usbDevice.getDeviceSubclass() == 2
                ) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Matches either an exact vendor, product and name triple, or any device whose product name
     * contains the given substring, whatever its IDs.
     */
    public static boolean IsYKDevice(UsbDevice usbDevice){
        if ((usbDevice.getProductId() == 28930
                && usbDevice.getVendorId() == 7758 && usbDevice.getProductName() != null
                && usbDevice.getProductName().equals("Live Streaming USB Device")) ||
                (usbDevice.getProductName() != null && usbDevice.getProductName().contains("FLINT"))
                ) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Null manufacturer or product names appear as the text "null" in the result because of string
     * concatenation.
     */
    public static String GetDeviceName(UsbDevice usbDevice)
    {
        return usbDevice.getManufacturerName()+"_"+usbDevice.getProductName();
    }

    public static String GetDeviceParam(UsbDevice usbDevice)
    {
        String version = "";
        // UsbDevice.getVersion exists only from API 23, so older devices report an empty version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            version = usbDevice.getVersion();
        }
        return "vid: "+usbDevice.getVendorId()+", pid: "+usbDevice.getProductId()+ ", version: "+version+", sn: "+usbDevice.getSerialNumber();
    }

    /**
     * Renders a view at its pre-scale size into an ARGB_8888 bitmap, then resizes the bitmap to
     * the original size. For example, a view drawn at 1920×1080 can be returned at 1280×720.
     */
    public static Bitmap getBitmapFromView(View view, int originalWidth, int originalHeight, int beforeScaleWidth, int beforeScaleHeight) {
        //create a bitmap of the size before scaling
        Bitmap bitmapScroll = Bitmap.createBitmap(beforeScaleWidth, beforeScaleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapScroll);
        // Calling layout on the view changes its actual bounds as a side effect, so the caller's
        // view keeps this size afterwards.
        view.layout(0, 0, beforeScaleWidth, beforeScaleHeight);
        view.draw(canvas);

        // scale the bitmap
        bitmapScroll = Bitmap.createScaledBitmap(bitmapScroll, originalWidth, originalHeight, false);
        return bitmapScroll;
    }

    /**
     * Returns an application/x-www-form-urlencoded form of the text, so "a b&c" becomes "a+b%26c".
     * Null, empty input or an encoding failure all return "", so the caller cannot tell these
     * cases apart from the result.
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            Log.d("TAG", "toURLEncoded error:" + text);
            return "";
        }

        try {
            String str = new String(text.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            Log.e("TAG", "toURLEncoded error:" + text, e);
        }

        return "";
    }


    /**
     * Clears every WebView cookie for the app. The sync manager is created first because older
     * platform versions expect it to exist before CookieManager is used.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Returns the platform's navigation_bar_height dimension in pixels, but only when the device
     * has neither a permanent menu key nor a hardware back key. It returns 0 otherwise, or when
     * the resource is not found.
     */
    public static int getNavigaterBarWidth(Context context)
    {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(!hasMenuKey && !hasBackKey)
        {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no such resource exists, which the check below treats
            // as "no bar".
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if(resourceId > 0)
            {
                return resources.getDimensionPixelSize(resourceId);
            }
        }

        return 0;
    }

    /**
     * Returns a Surface.ROTATION_* constant, not degrees; getDeviceRotationDegree converts it.
     */
    public static int getDisplayDefaultRotation(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Maps the rotation constant to degrees, so ROTATION_90 gives 90. Any unexpected value falls
     * back to 0.
     */
    public static int getDeviceRotationDegree(Context context)
    {
        int rotation = getDisplayDefaultRotation(context);
        switch(rotation)
        {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Fills a new Point with the default display's width in x and height in y, in pixels, as
     * Display.getSize reports them.
     */
    public static Point getScreenSize(Context context)
    {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        return size;
    }


    /**
     * Compares the current width with the height, so it follows the present rotation. A square
     * display counts as not landscape.
     */
    public static boolean isLandscape(Context context)
    {
        Point size = getScreenSize(context);
        if(size.x > size.y)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
