/*
 * Edits watermark settings held on GlobalValue: opacity, corner position and color. onCreate shows
 * the stored values. Each click handler opens a picker, stores the choice, updates its label or
 * swatch and persists everything with Utils.SaveSettings. Opacity is stored as the percent number,
 * position as an index into positionlist, and color as an ARGB int.
 */
package com.renlavio.clonervision;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;

public class WaterMark extends BaseActivity {
    /**
     * Filled in onCreate; iWaterMarkPosition values 0..3 index it.
     */
    String[] positionlist;
    /**
     * The palette offered by the color dialog: grays from black to white, then hues stepping
     * through red, magenta, blue, cyan, green and yellow in channel steps of about 42.
     */
    int[] colors={Color.rgb(0,0,0),Color.rgb(42,42,42),Color.rgb(85,85,85),Color.rgb(128,128,128),Color.rgb(170,170,170),Color.rgb(213,213,213),Color.rgb(255,255,255),
    Color.rgb(255,0,0),Color.rgb(255,0,42),Color.rgb(255,0,85),Color.rgb(255,0,128),Color.rgb(255,0,170),Color.rgb(255,0,213),Color.rgb(255,0,255),
    Color.rgb(213,0,255),Color.rgb(170,0,255),Color.rgb(128,0,255),Color.rgb(85,0,255),Color.rgb(42,0,255),
    Color.rgb(0,0,255),Color.rgb(0,42,255),Color.rgb(0,85,255),Color.rgb(0,128,255),Color.rgb(0,170,255),Color.rgb(0,213,255),
    Color.rgb(0,255,255),Color.rgb(0,255,213),Color.rgb(0,255,170),Color.rgb(0,255,128),Color.rgb(0,255,85),Color.rgb(0,255,42),
    Color.rgb(0,255,0),Color.rgb(42,255,0),Color.rgb(85,255,0),Color.rgb(128,255,0),Color.rgb(170,255,0),Color.rgb(213,255,0),
    Color.rgb(255,255,0),Color.rgb(255,213,0),Color.rgb(255,170,0),Color.rgb(255,128,0),Color.rgb(255,85,0),Color.rgb(255,42,0)
    };
    /**
     * Opacity choices in percent; iWaterMarkAlpha holds one of these numbers, not an index.
     */
    final String[] opacitylist=new String[]{"10","20","30","40","50","60","70","80","90","100"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // string resources can only be read once the activity is attached
        positionlist=new String[]{getString(R.string.top_left),getString(R.string.top_right),getString(R.string.bottom_left),getString(R.string.bottom_right)};
        setContentView(R.layout.activity_water_mark);

        ((TextView)findViewById(R.id.opacity)).setText(((GlobalValue)getApplication()).iWaterMarkAlpha+"%");
        ((TextView)findViewById(R.id.position)).setText(positionlist[((GlobalValue)getApplication()).iWaterMarkPosition]);
        // The swatch view's background shows the stored color.
        findViewById(R.id.color).setBackgroundColor(((GlobalValue)getApplication()).iWaterMarkColor);
    }
    /**
     * Same index-to-label scheme as the bitrate picker. A stored alpha of 70 preselects index 6,
     * and confirming index 2 stores 30 and shows "30%".
     */
    public void OnChangeOpacityClicked(View v) {
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.numberpickerdialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        d.setTitle(R.string.transparency);
        ((TextView)d.findViewById(R.id.title)).setText(R.string.transparency);
        ((TextView)d.findViewById(R.id.unit)).setText("%");
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(opacitylist.length-1);
        np.setMinValue(0);
        np.setDisplayedValues(opacitylist);
        np.setWrapSelectorWheel(false);
        for(int i=0;i<opacitylist.length;i++)
        {
            if(Integer.parseInt(opacitylist[i])==((GlobalValue)getApplication()).iWaterMarkAlpha)
            {
                np.setValue(i);
            }
        }

        // OK converts the picker index back to the percent number before saving.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((GlobalValue)getApplication()).iWaterMarkAlpha=Integer.parseInt(opacitylist[np.getValue()]);
                ((TextView)findViewById(R.id.opacity)).setText(((GlobalValue)getApplication()).iWaterMarkAlpha+"%");
                Utils.SaveSettings((GlobalValue)WaterMark.this.getApplication(),WaterMark.this);
                d.dismiss();

            }
        });
        // Cancel closes the dialog and leaves the stored alpha unchanged.
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }
    /**
     * The popup returns a row index 0..3, stored as iWaterMarkPosition.
     */
    public void OnChangePositionClicked(View v)
    {

        showPopupMenu(positionlist, new ResultCallBack3() {
            @Override
            public void callback(int value) {
                ((GlobalValue)getApplication()).iWaterMarkPosition=value;
                ((TextView)findViewById(R.id.position)).setText(positionlist[((GlobalValue)getApplication()).iWaterMarkPosition]);
                Utils.SaveSettings((GlobalValue)WaterMark.this.getApplication(),WaterMark.this);
            }
        });

    }

    /**
     * Opens the palette dialog with the current color marked as checked; a picked color is stored
     * as its int value, painted on the swatch and saved.
     */
    public void OnChangeColorClicked(View v)
    {
        ColorPickerDialog d=new ColorPickerDialog(this,colors);
                d.setOnColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        ((GlobalValue)getApplication()).iWaterMarkColor=color;
                        findViewById(R.id.color).setBackgroundColor(((GlobalValue)getApplication()).iWaterMarkColor);
                        Utils.SaveSettings((GlobalValue)WaterMark.this.getApplication(),WaterMark.this);
                    }
                })
                .setCheckedColor(((GlobalValue)getApplication()).iWaterMarkColor)
                .setTitle("Color")
                .build(9).show();
    }
}
