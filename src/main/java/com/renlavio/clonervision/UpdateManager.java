package com.renlavio.clonervision;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Compares the version the vendor's server offers (update.json: versionCode, versionName, url)
 * with the app's own and offers the download when the server's is newer. The request runs on its
 * own thread; the dialogs are shown on the main thread.
 */
public class UpdateManager {

    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * silent (the check at start) says nothing unless there is a newer version; otherwise (About's
     * row) it also says when there is nothing newer. A failed request says nothing.
     */
    public void checkUpdateInfo(final boolean silent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject(HttpRequest.QueryUpdateInfo());
                    int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    if (info.getInt("versionCode") > versionCode) {
                        showDialog(mContext.getString(R.string.update_found, info.getString("versionName")), info.getString("url"));
                    } else if (!silent) {
                        showDialog(mContext.getString(R.string.update_none), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With a url the positive button opens it to download; without one the dialog only closes.
     */
    private void showDialog(final String message, final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message);
                if (url == null) {
                    builder.setPositiveButton(R.string.OK, null);
                } else {
                    builder.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                }
                builder.create().show();
            }
        });
    }
}
