/*
 * Settings screen for short-video and GIF output. onCreate shows the current values read from
 * GlobalValue. Each handler edits one value through a popup menu or a number-picker dialog, writes
 * it back to GlobalValue, updates its label and saves at once with Utils.SaveSettings. Resolutions
 * are stored as an index into their own list. Bitrate and durations are stored as the actual
 * number, so each picker converts between that number and a list position.
 */
package com.renlavio.clonervision;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class Share extends BaseActivity {
    /**
     * Bitrates in KBps. Picker position i shows entry i, and confirming stores the parsed number,
     * so position 2 stores 300.
     */
    final String[] shortbitratelist = {"100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"};
    /**
     * Short-video resolutions; iShortVideoRes holds a position in this list.
     */
    final String[] shortresitems = {"320X240", "640X480", "1280X720"};
    /**
     * Durations in seconds, used by both the short-video and the GIF duration pickers.
     */
    final String[] shortdurationlist = {"3", "5", "8", "9", "10", "15", "20", "25", "30"};
    /**
     * GIF resolutions in their own list, so the same stored index means different sizes: 1 is
     * 640X480 for short video but 480X320 for GIF.
     */
    final String[] shortresitemsgif = {"320X240", "480X320", "640X480"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        TextView shortresolution = (TextView) findViewById(R.id.shortresolution);
        // The stored index goes straight into the array; a value outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        shortresolution.setText(shortresitems[((GlobalValue) getApplication()).iShortVideoRes]);
        TextView shortbitratelabel = (TextView) findViewById(R.id.shortbitrate);
        shortbitratelabel.setText(((GlobalValue) getApplication()).iShortVideoBitrate + "KBps");
        TextView shortdurationlabel = (TextView) findViewById(R.id.shortduration);
        shortdurationlabel.setText(((GlobalValue) getApplication()).iShortVideoDuration + "s");
        TextView reslabel = (TextView) findViewById(R.id.res);
        reslabel.setText(shortresitemsgif[((GlobalValue) getApplication()).iGifRes]);
        TextView durationlabel = (TextView) findViewById(R.id.duration);
        durationlabel.setText(((GlobalValue) getApplication()).iGifDuration + "s");
    }

    // 改变短视频分辨率
    public void OnChangeShortResClicked(View view) {
        // The callback gets the chosen list position, stores it as the index, refreshes the label
        // and saves.
        showPopupMenu(shortresitems, new ResultCallBack3() {
            @Override
            public void callback(int pPositin) {
                ((GlobalValue) getApplication()).iShortVideoRes = pPositin;
                TextView shortresolution = (TextView) findViewById(R.id.shortresolution);
                shortresolution.setText(shortresitems[((GlobalValue) getApplication()).iShortVideoRes]);
                // Saving on every change keeps the choice after a restart.
                Utils.SaveSettings((GlobalValue) getApplication(), Share.this);
            }
        });
    }

    // 改变短视频比特率
    public void OnChangeShortBitrateClicked(View view) {
        // A new dialog is built from numberpickerdialog on each click; confirm and cancel both
        // dismiss it.
        final Dialog d = new Dialog(Share.this);
        d.setContentView(R.layout.numberpickerdialog);
        Button confirmButton = (Button) d.findViewById(R.id.button1);
        Button cancelButton = (Button) d.findViewById(R.id.button2);
        d.setTitle("Bit rate");
        TextView title = (TextView) d.findViewById(R.id.title);
        title.setText("Bit rate");
        TextView unit = (TextView) d.findViewById(R.id.unit);
        unit.setText("KBps");

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        // Picker values are positions 0..9, and setDisplayedValues labels them with the bitrate
        // strings.
        np.setMaxValue(shortbitratelist.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(shortbitratelist);
        // Without wrapping, scrolling stops at 100 and at 1000.
        np.setWrapSelectorWheel(false);
        // Preselects the entry equal to the stored bitrate; if none matches, setValue is never
        // called and the picker keeps its initial value.
        for (int i = 0; i < shortbitratelist.length; i++) {
            if (Integer.parseInt(shortbitratelist[i]) == ((GlobalValue) getApplication()).iShortVideoBitrate) {
                np.setValue(i);
            }
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iShortVideoBitrate = Integer.parseInt(shortbitratelist[np.getValue()]);
                TextView shortbitrate = (TextView) findViewById(R.id.shortbitrate);
                shortbitrate.setText(((GlobalValue) getApplication()).iShortVideoBitrate + "KBps");
                Utils.SaveSettings((GlobalValue) getApplication(), Share.this);
                d.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the stored value and the label stay unchanged.
                d.dismiss();
            }
        });
        d.show();
    }

    // 改变短视频录制时间
    public void OnChangeShortDurationClicked(View view) {
        final Dialog d = new Dialog(Share.this);
        d.setContentView(R.layout.numberpickerdialog);
        Button confirmButton = (Button) d.findViewById(R.id.button1);
        Button cancelButton = (Button) d.findViewById(R.id.button2);
        d.setTitle("Duration");
        TextView title = (TextView) d.findViewById(R.id.title);
        title.setText(getString(R.string.duration));
        TextView unit = (TextView) d.findViewById(R.id.unit);
        unit.setText("S");

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        // Same picker setup as the bitrate dialog, over the nine duration entries at positions
        // 0..8.
        np.setMaxValue(shortdurationlist.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(shortdurationlist);
        np.setWrapSelectorWheel(false);
        for (int i = 0; i < shortdurationlist.length; i++) {
            if (Integer.parseInt(shortdurationlist[i]) == ((GlobalValue) getApplication()).iShortVideoDuration) {
                np.setValue(i);
            }
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iShortVideoDuration = Integer.parseInt(shortdurationlist[np.getValue()]);
                TextView duration = (TextView) findViewById(R.id.shortduration);
                duration.setText(((GlobalValue) getApplication()).iShortVideoDuration + "S");
                Utils.SaveSettings((GlobalValue) getApplication(), Share.this);
                d.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    // 改变gif分辨率
    public void OnChangeResClicked(View view) {
        // Same flow as the short-video resolution menu, but it uses the GIF list and writes
        // iGifRes.
        showPopupMenu(shortresitemsgif, new ResultCallBack3() {
            @Override
            public void callback(int pPositin) {
                ((GlobalValue) getApplication()).iGifRes = pPositin;
                TextView res = (TextView) findViewById(R.id.res);
                res.setText(shortresitemsgif[((GlobalValue) getApplication()).iGifRes]);
                Utils.SaveSettings((GlobalValue) getApplication(), Share.this);
            }
        });
    }

    // 改变gif时长
    public void OnChangeBitrateClicked(View view) {
        // Edits iGifDuration, not a bitrate, using the same duration list as the short-video
        // picker.
        final Dialog d = new Dialog(Share.this);
        d.setContentView(R.layout.numberpickerdialog);
        Button confirmButton = (Button) d.findViewById(R.id.button1);
        Button cancelButton = (Button) d.findViewById(R.id.button2);
        d.setTitle("Duration");
        TextView title = (TextView) d.findViewById(R.id.title);
        title.setText(getString(R.string.duration));
        TextView unit = (TextView) d.findViewById(R.id.unit);
        unit.setText("S");

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(shortdurationlist.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(shortdurationlist);
        np.setWrapSelectorWheel(false);
        for (int i = 0; i < shortdurationlist.length; i++) {
            // Preselects the entry matching the stored GIF duration; an unmatched value leaves the
            // picker at its initial value.
            if (Integer.parseInt(shortdurationlist[i]) == ((GlobalValue) getApplication()).iGifDuration) {
                np.setValue(i);
            }
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue) getApplication()).iGifDuration = Integer.parseInt(shortdurationlist[np.getValue()]);
                TextView duration = (TextView) findViewById(R.id.duration);
                duration.setText(((GlobalValue) getApplication()).iGifDuration + "S");
                Utils.SaveSettings((GlobalValue) getApplication(), Share.this);
                d.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }
}
