/*
 * Edits live-stream settings held on GlobalValue: resolution, bitrate, privacy, title, description
 * and the save-video option. onCreate fills each label from the stored values. Resolution, privacy
 * and save option are stored as indexes into the string arrays below. Bitrate is stored as the
 * number itself. Each click handler opens a popup menu, a number-picker dialog or a text dialog,
 * writes the choice back to GlobalValue and refreshes the matching label. The logout handler asks
 * for confirmation, then clears cookies and removes accounts of one type.
 */
package com.renlavio.clonervision;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class VideoLive extends BaseActivity {
    /**
     * The order is fixed: iLiveRes is an index here, so 0 means "1080P" and 2 means "480P".
     */
    final String[] resitems=new String[]{"1080P","720P","480P"};
    /**
     * These are parsed with Integer.parseInt, so every entry must stay a plain integer string.
     */
    final String[] bitratelist=new String[]{"100","200","300","400","500","700","1000","1500","2000","2500","3000","4000","5000","6000","7000","8000","9000","10000"};
    /**
     * iLivePrivacy is an index into this array.
     */
    final String[] privacylist=new String[]{"public","friend&unlisted","private"};
    /**
     * iLiveSaveOption is an index here: 0 shows "yes" and 1 shows "no".
     */
    final String[] savevideolist=new String[]{"yes","no"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_live);

        ((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iLiveRes]);
        ((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iLiveBitrate+"KBps");
        ((TextView)findViewById(R.id.privacy)).setText(privacylist[((GlobalValue)getApplication()).iLivePrivacy]);
        ((TextView)findViewById(R.id.title)).setText(((GlobalValue)getApplication()).cLiveTitle);
        ((TextView)findViewById(R.id.description)).setText(((GlobalValue)getApplication()).cLiveDescription);
        ((TextView)findViewById(R.id.saveoption)).setText(savevideolist[((GlobalValue)getApplication()).iLiveSaveOption]);
    }
    /**
     * Clears cookies and removes accounts only after the user confirms; cancelling does nothing.
     */
    public void OnLogOutClicked(View v)
    {
        showAlert2(getString(R.string.sure_logout), getString(R.string.logout_live), getString(R.string.cancel), new ResultCallBack() {
            @Override
            public void callback(boolean result) {
                if(result)
                {
                    Utils.clearCookies(VideoLive.this);
                    try {
                        AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
                        // Only accounts of this exact type are removed.
                        Account[] accounts = am.getAccountsByType("com.facebook.auth.login");
                        for (int i = 0; i < accounts.length; i++)
                        {
                            if(accounts[i] != null)
                            {
                                 // The null callback and handler mean the removal result is never
                                 // checked, so the success toast can appear before removal
                                 // finishes.
                                 am.removeAccount(accounts[i], null, null);
                            }
                        }
                        showToast(getString(R.string.logout_successfully));
                    }
                    catch(Exception e)
                    {
                        // Any exception from the account calls shows this alert instead of the
                        // success toast.
                        showAlert1(getString(R.string.facebook_logout), getString(R.string.got_it));
                    }
                }
            }
        });
    }
    public void OnChangeResClicked(View v)
    {


        // The callback gets the chosen row index, which is stored as iLiveRes and used directly to
        // index resitems.
        showPopupMenu(resitems, new ResultCallBack3() {
            @Override
            public void callback(int value) {
                ((GlobalValue)getApplication()).iLiveRes=value;
                ((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iLiveRes]);
                Utils.SaveSettings((GlobalValue)VideoLive.this.getApplication(),VideoLive.this);

            }
        });

    }

    /**
     * The picker works on indexes 0..length-1 and shows the bitrate strings as labels, so the
     * stored bitrate must be converted to an index and back.
     */
    public void OnChangeBitrateClicked(View v) {
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.numberpickerdialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        d.setTitle("Bit rate");
        ((TextView)d.findViewById(R.id.title)).setText(getString(R.string.bitrate));
        ((TextView)d.findViewById(R.id.unit)).setText("KBps");
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(bitratelist.length-1);
        np.setMinValue(0);
        np.setDisplayedValues(bitratelist);
        np.setWrapSelectorWheel(false);
        // Preselects the row whose number equals the stored bitrate; for example, 1500 selects
        // index 7. If no entry matches, the picker keeps whatever value it already holds.
        for(int i=0;i<bitratelist.length;i++)
        {
            if(Integer.parseInt(bitratelist[i])==((GlobalValue)getApplication()).iLiveBitrate)
            {
                np.setValue(i);
            }
        }

        // The OK button turns the picker index back into a number; index 8 stores 2000 and shows
        // "2000KBps".
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((GlobalValue)getApplication()).iLiveBitrate=Integer.parseInt(bitratelist[np.getValue()]);
                ((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iLiveBitrate+"KBps");
                Utils.SaveSettings((GlobalValue)VideoLive.this.getApplication(),VideoLive.this);
                d.dismiss();

            }
        });
        // Cancel closes the dialog and leaves the stored bitrate unchanged.
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * The chosen index is stored as iLivePrivacy and indexes privacylist.
     */
    public void OnChangePrivacyClicked(View v)
    {
        showPopupMenu(privacylist, new ResultCallBack3() {
            @Override
            public void callback(int value) {
                ((GlobalValue)getApplication()).iLivePrivacy=value;
                ((TextView)findViewById(R.id.privacy)).setText(privacylist[((GlobalValue)getApplication()).iLivePrivacy]);
                Utils.SaveSettings((GlobalValue)VideoLive.this.getApplication(),VideoLive.this);
            }
        });

    }
    /**
     * Opens a text dialog prefilled with the current title; the value is stored only when result
     * is true.
     */
    public void OnTitleClicked(View v)
    {

        showEditDialog("Title", ((GlobalValue)getApplication()).cLiveTitle, getString(R.string.OK), getString(R.string.cancel), new EditCallBack() {
            @Override
            public void callback(boolean result, String title) {
                if(result)
                {
                    try {
                        ((GlobalValue) getApplication()).cLiveTitle = title;
                        ((TextView) findViewById(R.id.title)).setText(((GlobalValue) getApplication()).cLiveTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    /**
     * Opens a text dialog prefilled with the current description; the value is stored only when
     * result is true.
     */
    public void OnChangeDescriptionClicked(View v)
    {

        showEditDialog("Description", ((GlobalValue)getApplication()).cLiveDescription, getString(R.string.OK), getString(R.string.cancel), new EditCallBack() {
            @Override
            public void callback(boolean result, String description) {
                if(result)
                {
                    try {
                        ((GlobalValue) getApplication()).cLiveDescription = description;
                        ((TextView) findViewById(R.id.description)).setText(((GlobalValue) getApplication()).cLiveDescription);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    /**
     * The chosen index is stored as iLiveSaveOption and indexes savevideolist.
     */
    public void OnSaveVideoClicked(View v)
    {
        showPopupMenu(savevideolist, new ResultCallBack3() {
            @Override
            public void callback(int value) {
                ((GlobalValue)getApplication()).iLiveSaveOption=value;
                ((TextView)findViewById(R.id.saveoption)).setText(savevideolist[((GlobalValue)getApplication()).iLiveSaveOption]);
                Utils.SaveSettings((GlobalValue)VideoLive.this.getApplication(),VideoLive.this);
            }
        });

    }
}
